/*
 * Holds one request's arrival time in milliseconds and its sender's address, set once in the
 * constructor and only read afterwards.
 */
package com.cj.traffic;

public class HitBean{
    private long accessTime;
    private String ipAddress;

    public HitBean(long accessTime, String ipAddress){
        this.accessTime = accessTime;
        this.ipAddress = ipAddress;
    }

    public long getAccessTime(){
        return this.accessTime;
    }
    public String getIpAddress(){
        return this.ipAddress;
    }
}
