package com.cj.traffic;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;

import org.junit.jupiter.api.Test;

public class TrafficHistoryTest{
    private TrafficHistory history(long interval, long max, long ban){
        TrafficHistory h = new TrafficHistory();
        h.setHitsInterval(interval);
        h.setMaxHits(max);
        h.setBanInterval(ban);
        return h;
    }

    @Test
    public void banRefusesWithoutRecordingAndLiftsAfterBanInterval() throws Exception{
        TrafficHistory h = history(50, 2, 300);
        assertTrue(h.validRequest("A"));
        assertFalse(h.validRequest("A"));
        long began = h.getBanTime("A");
        assertEquals(Collections.singletonList("A"), Collections.list(h.getIPs()));
        assertEquals(0, h.getBanTime("B"));

        Thread.sleep(100);
        assertFalse(h.validRequest("A"));
        assertEquals(began, h.getBanTime("A"));

        Thread.sleep(250);
        assertTrue(h.validRequest("A"));
        assertEquals(0, h.getBanTime("A"));
    }

    @Test
    public void countsTheHitAfterAPrunedOne() throws Exception{
        TrafficHistory h = history(100, 2, 10000);
        h.validRequest("A");
        h.validRequest("A");
        Thread.sleep(200);
        assertTrue(h.validRequest("B"));
        assertFalse(h.validRequest("B"));
    }
}
