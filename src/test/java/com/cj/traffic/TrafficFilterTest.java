/*
 * Exercises the servlet filter against Mockito mocks for the servlet context, request, response
 * and chain, with a fixed client address. Each filter is initialised from a mocked config whose
 * init parameters come from a map, then driven through doFilter to check which of four outcomes
 * occurs: pass to the chain, write a 503 page, redirect, or forward. The history object the filter
 * stores in the servlet context is captured to check how parameters were parsed.
 */
package com.cj.traffic;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

public class TrafficFilterTest{
    private final ServletContext context = mock(ServletContext.class);
    private final HttpServletRequest request = mock(HttpServletRequest.class);
    private final HttpServletResponse response = mock(HttpServletResponse.class);
    private final FilterChain chain = mock(FilterChain.class);
    private final StringWriter body = new StringWriter();

    /**
     * Only keys present in the map are stubbed, so an unstubbed Mockito mock returns null for any
     * other parameter name, which is how the tests simulate an absent parameter.
     */
    private FilterConfig config(Map<String, String> params){
        FilterConfig c = mock(FilterConfig.class);
        when(c.getServletContext()).thenReturn(context);
        params.forEach((k, v) -> when(c.getInitParameter(k)).thenReturn(v));
        return c;
    }

    /**
     * The URL encoding stubs return their argument unchanged, so a redirect can be verified
     * against the exact page string given as a parameter.
     */
    private TrafficFilter filter(Map<String, String> params) throws Exception{
        TrafficFilter f = new TrafficFilter();
        f.init(config(params));
        when(request.getRemoteAddr()).thenReturn("10.0.0.1");
        when(response.getWriter()).thenReturn(new PrintWriter(body));
        when(response.encodeURL(anyString())).thenAnswer(i -> i.getArgument(0));
        when(response.encodeRedirectURL(anyString())).thenAnswer(i -> i.getArgument(0));
        return f;
    }

    /**
     * The captor collects every value set under the history key and getValue returns the last one,
     * so in a loop that creates several filters on the same context it yields the newest filter's
     * history.
     */
    private TrafficHistory published(){
        ArgumentCaptor<Object> h = ArgumentCaptor.forClass(Object.class);
        verify(context, atLeastOnce()).setAttribute(eq(TrafficInterface.TRAFFICHISTORY), h.capture());
        return (TrafficHistory) h.getValue();
    }

    @Test
    public void allowsUntilCounterThenWritesDefaultPage() throws Exception{
        // With counter 2 the first request reaches the chain and leaves the response untouched,
        // while the second is refused.
        TrafficFilter f = filter(Map.of("counter", "2"));
        f.doFilter(request, response, chain);
        verify(chain).doFilter(request, response);
        verifyNoInteractions(response);

        f.doFilter(request, response, chain);
        // times(1) shows the chain call count did not grow on the second, refused request.
        verify(chain, times(1)).doFilter(request, response);
        verify(response).setStatus(503);
        assertTrue(body.toString().contains("Your request has been canceled"));
        assertTrue(body.toString().contains(TrafficInterface.VERSION));
    }

    @Test
    public void redirectsToHttpPageInAnyCase() throws Exception{
        // Both a lowercase and an uppercase scheme must be treated as an outside URL. Each page
        // string differs, so verifying each on the shared response mock matches exactly one call.
        for (String page : new String[] { "http://other.example/busy", "HTTPS://other.example/busy" }){
            filter(Map.of("counter", "1", "page", page)).doFilter(request, response, chain);
            verify(response).sendRedirect(page);
        }
        verifyNoInteractions(chain);
    }

    @Test
    public void forwardsToPageInsideTheApplication() throws Exception{
        // A page starting with a slash is expected to go through the context's request dispatcher
        // instead of a redirect.
        RequestDispatcher rd = mock(RequestDispatcher.class);
        when(context.getRequestDispatcher("/banned.jsp")).thenReturn(rd);
        filter(Map.of("counter", "1", "page", "/banned.jsp")).doFilter(request, response, chain);
        verify(rd).forward(request, response);
        verifyNoInteractions(chain);
    }

    @Test
    public void parametersFallBackToDefaultsAndSecondsBecomeMilliseconds() throws Exception{
        // The three maps cover a missing, an unparsable, and a zero or negative value for every
        // parameter, and each must fall back to the defaults.
        for (Map<String, String> bad : new Map[] { Map.of(), Map.of("interval", "x", "counter", "x", "time", "x"),
                                                   Map.of("interval", "0", "counter", "-1", "time", "-5") }){
            filter(bad);
            TrafficHistory h = published();
            assertEquals(TrafficInterface.DEFAULTINTERVAL, h.getHitsInterval());
            assertEquals(TrafficInterface.DEFAULTHITS, h.getMaxHits());
            assertEquals(TrafficInterface.DEFAULTBANTIME, h.getBanInterval());
        }
        // Interval and time are given in seconds and stored in milliseconds (5 becomes 5000, 7
        // becomes 7000), while the counter is kept as is.
        filter(Map.of("interval", "5", "counter", "3", "time", "7"));
        TrafficHistory h = published();
        assertEquals(5000, h.getHitsInterval());
        assertEquals(3, h.getMaxHits());
        assertEquals(7000, h.getBanInterval());
    }

    @Test
    public void doesNothingBeforeSetup() throws Exception{
        new TrafficFilter().doFilter(request, response, chain);
        verifyNoInteractions(request, response, chain);
    }

    @Test
    public void setFilterConfigTakesOnlyTheFirstWhileInitReplaces() throws Exception{
        // The static flag is set through reflection, with a null target because the field is
        // static.
        Field noInit = TrafficFilter.class.getDeclaredField("no_init");
        noInit.setAccessible(true);
        noInit.set(null, true);
        FilterConfig first = config(Map.of()), second = config(Map.of());
        TrafficFilter f = new TrafficFilter();
        // The second setFilterConfig call is ignored, but init overwrites the stored config.
        f.setFilterConfig(first);
        f.setFilterConfig(second);
        assertSame(first, f.getFilterConfig());
        f.init(second);
        assertSame(second, f.getFilterConfig());
    }
}
