package com.qihoo.gamead1.config;

/**
 * Page URLs of the CPS wall's four tabs, as served by the ad server.
 */
public class TabUrls {

	public static String firstTabUrl = "";
	public static String secondTabUrl = "";
	public static String thirdTabUrl = "";
	public static String fourthTabUrl = "";
}
