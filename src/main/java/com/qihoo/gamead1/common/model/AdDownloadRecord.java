package com.qihoo.gamead1.common.model;

import java.io.Serializable;

/**
 * An app downloaded through an ad, kept until it is first opened. lvc and lvn are the version the
 * device had before the download, cvc and cvn the downloaded one.
 */
public class AdDownloadRecord implements Serializable {
    public String packName = "";
    public String appSize = "";
    public String lvc = "";
    public String lvn = "";
    public String cvc = "";
    public String cvn = "";
    public String credit = "";
}
