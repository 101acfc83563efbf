/*
 * Constants shared by the filter and tag: footer text and version for the 503 page, the context
 * attribute key, and millisecond defaults.
 */
package com.cj.traffic;

public interface TrafficInterface{
    public static final String CPR = "&copy;&nbsp;<a href=\"mailto:info@vendor.example\">Vendor</a>&nbsp;";
    public static final String VERSION = "ver. 1.4";
    public static final String TRAFFICHISTORY = "trffchstrcj2003";
    public static final long DEFAULTINTERVAL = 10000;
    public static final long DEFAULTHITS = 8;
    public static final long DEFAULTBANTIME = 10*60*1000;
}
