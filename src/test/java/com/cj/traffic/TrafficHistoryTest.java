/*
 * Checks the history's hit counting, banning and concurrency directly, using real sleeps to let
 * hit windows and bans expire. A helper builds a history with the hit window, maximum hit count
 * and ban length, all times in milliseconds. The tests trace when requests from an address are
 * accepted or refused, which addresses are listed as banned, and that concurrent hits are counted
 * without loss.
 */
package com.cj.traffic;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicInteger;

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
        // With a 50 ms window and a limit of 2, A's second hit reaches the limit and is refused,
        // starting a 300 ms ban; B, never banned, reports a ban time of 0.
        TrafficHistory h = history(50, 2, 300);
        assertTrue(h.validRequest("A"));
        assertFalse(h.validRequest("A"));
        long began = h.getBanTime("A");
        assertEquals(Collections.singletonList("A"), Collections.list(h.getIPs()));
        assertEquals(0, h.getBanTime("B"));

        // At about 100 ms the hit window is over but the ban is not, so A is still refused, and
        // the unchanged start time shows the refusal does not restart the ban.
        Thread.sleep(100);
        assertFalse(h.validRequest("A"));
        assertEquals(began, h.getBanTime("A"));

        Thread.sleep(250);
        assertTrue(h.validRequest("A"));
        assertEquals(0, h.getBanTime("A"));
    }

    @Test
    public void countsTheHitAfterAPrunedOne() throws Exception{
        // A's two hits are older than the 100 ms window by the time B arrives. B's first hit must
        // still be counted after the old entries are pruned, so its second hit reaches the limit
        // of 2 and is refused.
        TrafficHistory h = history(100, 2, 10000);
        h.validRequest("A");
        h.validRequest("A");
        Thread.sleep(200);
        assertTrue(h.validRequest("B"));
        assertFalse(h.validRequest("B"));
    }

    @Test
    public void concurrentRequestsPassExactlyBelowTheLimit() throws Exception{
        // In each of 200 rounds, 16 threads are released together by the barrier. With a limit of
        // 5 and a long window and ban, exactly 4 may pass, because the fifth hit reaches the
        // limit.
        for (int round = 0; round < 200; round++){
            TrafficHistory h = history(10000, 5, 600000);
            CyclicBarrier start = new CyclicBarrier(16);
            AtomicInteger passed = new AtomicInteger();
            Thread[] threads = new Thread[16];
            for (int t = 0; t < threads.length; t++){
                threads[t] = new Thread(() -> {
                    try{
                        start.await();
                    }
                    catch (Exception e){
                        throw new RuntimeException(e);
                    }
                    if (h.validRequest("A")) passed.incrementAndGet();
                });
                threads[t].start();
            }
            for (Thread t : threads) t.join();
            assertEquals(4, passed.get(), "round " + round);
        }
    }
}
