/*
 * Keeps a sliding window of recent hits from all addresses, plus a table of banned addresses with
 * the time each ban began. validRequest is the single decision point: it lifts expired bans,
 * records the hit, prunes the window and bans an address that reaches the limit. The listing tag
 * reads bans through getIPs and getBanTime.
 */
package com.cj.traffic;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TrafficHistory{
    private Vector list;
    private Hashtable ips;
    private long hitsInterval;
    private long maxHits;
    private long banInterval;

    public TrafficHistory(){
        this.list = new Vector();
        this.ips = new Hashtable();
    }

    public void setHitsInterval(long i){
        this.hitsInterval = i;
    }

    public long getHitsInterval(){
        return this.hitsInterval;
    }

    public void setMaxHits(long i){
        this.maxHits = i;
    }

    public long getMaxHits(){
        return this.maxHits;
    }

    public void setBanInterval(long i){
        this.banInterval = i;
    }

    public long getBanInterval(){
        return this.banInterval;
    }


    /**
     * Worked example with the defaults: eight hits within 10000 ms, counting the current one, make
     * counter 8, so the eighth is refused and starts a 600000 ms ban.
     */
    public synchronized boolean validRequest(String ip){
        long thisTime = System.currentTimeMillis();

        // verify if the user is banned
        Long l = (Long) this.ips.get(ip);
        if (l != null){
            // While banned, a request returns here before being recorded, so refused hits do not
            // extend the ban.
            if ((thisTime - l.longValue()) < this.banInterval)
                return false;
            else
                this.ips.remove(ip);
        }
        // add the new access
        HitBean hb = new HitBean(thisTime, ip);
        list.addElement(hb);

        // remove old requests and count the recent ones from this address
        long counter = 0;
        // walk a copy, so removing from the list skips no hit
        Enumeration e = ((Vector) this.list.clone()).elements();

        while (e.hasMoreElements()){
            HitBean h = (HitBean) e.nextElement();
            if ((thisTime - h.getAccessTime()) > this.hitsInterval)
                list.remove(h);
            else{
                if (ip.equals(h.getIpAddress()))
                    counter++;
            }
        }
        // check if we have reached the maximum number of hits
        if (counter >= this.maxHits){
            this.ips.put(ip, new Long(thisTime));
            return false;
        }
        else
            return true;
    }

    public Enumeration getIPs(){
        return this.ips.keys();
    }

    public long getBanTime(String sIP){
        Long l = (Long) this.ips.get(sIP);
        // Zero means the address is not currently in the ban table.
        if (l == null)
            return 0;
        else
            return l.longValue();
    }
}
