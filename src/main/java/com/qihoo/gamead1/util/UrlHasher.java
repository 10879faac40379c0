package com.qihoo.gamead1.util;

import java.math.BigInteger;
import java.security.MessageDigest;

public class UrlHasher {

    /**
     * The MD5 of the url as 32 hex digits: a file name that stands for the url.
     */
    public static String hash(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return String.valueOf(url.hashCode());
        }
    }
}
