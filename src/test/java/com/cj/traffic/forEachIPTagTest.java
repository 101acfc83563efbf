/*
 * Drives the JSP tag that iterates over banned addresses, feeding it a history through a mocked
 * page context in application scope. The test checks the tag's start and after-body return codes,
 * the page-scope attributes set for each address, and that the body is written out once. A second
 * test checks that the body is skipped when no history or no ban exists.
 */
package com.cj.traffic;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.util.Date;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.junit.jupiter.api.Test;

public class forEachIPTagTest{
    private final PageContext pageContext = mock(PageContext.class);
    private final forEachIPTag tag = new forEachIPTag();

    private void publish(TrafficHistory h){
        when(pageContext.getAttribute(TrafficInterface.TRAFFICHISTORY, PageContext.APPLICATION_SCOPE)).thenReturn(h);
        tag.setPageContext(pageContext);
    }

    @Test
    public void repeatsBodyForEachBannedAddress() throws Exception{
        // With a limit of 1, each address's first request reaches the limit and is banned. The
        // short sleep gives the two bans different times, so each banTime verification matches
        // exactly one call.
        TrafficHistory h = new TrafficHistory();
        h.setHitsInterval(10000);
        h.setMaxHits(1);
        h.setBanInterval(10000);
        h.validRequest("10.0.0.1");
        Thread.sleep(5);
        h.validRequest("10.0.0.2");
        publish(h);
        BodyContent body = mock(BodyContent.class);
        JspWriter out = mock(JspWriter.class);
        when(body.getEnclosingWriter()).thenReturn(out);
        tag.setBodyContent(body);

        // The start and first after-body calls each expose one address, the second after-body call
        // ends the loop, and the collected body is written to the enclosing writer once.
        assertEquals(BodyTagSupport.EVAL_BODY_TAG, tag.doStartTag());
        assertEquals(BodyTagSupport.EVAL_BODY_TAG, tag.doAfterBody());
        assertEquals(BodyTagSupport.SKIP_BODY, tag.doAfterBody());
        for (String ip : new String[] { "10.0.0.1", "10.0.0.2" }){
            verify(pageContext).setAttribute("ipAddress", ip, PageContext.PAGE_SCOPE);
            verify(pageContext).setAttribute("banTime", new Date(h.getBanTime(ip)), PageContext.PAGE_SCOPE);
        }
        verify(body).writeOut(out);
    }

    @Test
    public void skipsBodyWithoutHistoryOrBans(){
        publish(null);
        assertEquals(BodyTagSupport.SKIP_BODY, tag.doStartTag());
        publish(new TrafficHistory());
        assertEquals(BodyTagSupport.SKIP_BODY, tag.doStartTag());
    }
}
