/*
 * JSP body tag that repeats its body once for each currently banned address, taking the
 * TrafficHistory from application scope. doStartTag and doAfterBody each take the next address
 * from one enumeration and set the ipAddress and banTime page attributes before every pass. When
 * the addresses run out, the buffered body is written to the enclosing writer once.
 */
package com.cj.traffic;

import java.util.Date;
import java.util.Enumeration;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class forEachIPTag extends BodyTagSupport implements TrafficInterface{
    private TrafficHistory hits = null;
    Enumeration eIP = null;

    public forEachIPTag(){
        super();
    }

    public int doStartTag(){
        hits = (TrafficHistory) pageContext.getAttribute(TrafficInterface.TRAFFICHISTORY, PageContext.APPLICATION_SCOPE);
        // No history in application scope means no filter has published one, so the body is
        // skipped.
        if (hits == null) return SKIP_BODY;

        // get the first IP address
        eIP = hits.getIPs();
        if (eIP == null) return SKIP_BODY;

        if (eIP.hasMoreElements() == false)
            return SKIP_BODY;

        String sIP = (String) eIP.nextElement();
        pageContext.setAttribute("ipAddress", sIP, PageContext.PAGE_SCOPE);
        // banTime is the moment the ban started, not when it ends; if the ban was lifted in the
        // meantime, getBanTime returns zero and this becomes the epoch.
        Date ban = new Date(hits.getBanTime(sIP));
        pageContext.setAttribute("banTime", ban, PageContext.PAGE_SCOPE);
        return EVAL_BODY_TAG;
    }

    public int doAfterBody() throws JspException{
        // check if there are more IP addresses
        if (eIP.hasMoreElements()){
            // get next IP address
            String sIP = (String) eIP.nextElement();
            pageContext.setAttribute("ipAddress", sIP, PageContext.PAGE_SCOPE);
            Date ban = new Date(hits.getBanTime(sIP));
            pageContext.setAttribute("banTime", ban, PageContext.PAGE_SCOPE);
            return EVAL_BODY_TAG;
        }
        else{
            // we reached the end
            try{
                bodyContent.writeOut(bodyContent.getEnclosingWriter());
            }
            catch (Exception e){
                throw new JspException("forEachIP: " + e.getMessage());
            }
            return SKIP_BODY;
        }
    }
}
