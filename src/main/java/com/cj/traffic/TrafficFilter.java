/*
 * Servlet filter that throttles clients by remote address. On setup it reads the interval, counter
 * and time init parameters into a TrafficHistory and publishes that history as a servlet-context
 * attribute. For each request it asks the history whether the address may proceed. Allowed
 * requests continue down the filter chain; refused ones get either a built-in 503 page or the page
 * named by the page parameter, by redirect or forward. Setup must happen through init or
 * setFilterConfig before doFilter does anything.
 */
package com.cj.traffic;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TrafficFilter implements Filter, TrafficInterface{
    /**
     * Shared by all instances; once cleared by init or the first setFilterConfig, later
     * setFilterConfig calls are ignored.
     */
    private static boolean no_init = true;
    private FilterConfig config = null;
    private TrafficHistory hits = null;

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException{
        // Before setup, the method returns without writing anything or calling the chain.
        if (this.config == null) return;

        // check if the user is still flooding us
        if (!hits.validRequest(request.getRemoteAddr())){
            // cancel request
            String page = config.getInitParameter("page");

            // Without a page parameter the client gets the built-in 503 page.
            if (page == null){
                writeDefaultMessage((HttpServletResponse) response);
            }
            else
                transferToPage(page, (HttpServletRequest) request, (HttpServletResponse) response);
            // Returning here skips chain.doFilter, so the refused request never reaches the target
            // resource.
            return;
        }
        else
            chain.doFilter(request, response);
    }

    public void setFilterConfig(FilterConfig c){
        // only the first configuration is taken
        if (TrafficFilter.no_init){
            this.config = c;

            TrafficFilter.no_init = false;

            initHistory();
        }
    }

    /**
     * Unlike setFilterConfig, this always replaces the configuration and builds a fresh history,
     * overwriting the context attribute.
     */
    public void init(FilterConfig c) throws ServletException{
        this.config = c;

        TrafficFilter.no_init = false;

        initHistory();
    }

    public void setFilterConfig(String s){
    }

    public FilterConfig getFilterConfig(){
        return this.config;
    }

    public void destroy(){
        this.hits = null;
    }

    /**
     * Each parameter falls back to its default when it is missing, not a number, or not positive.
     * Interval and time are given in seconds and become milliseconds, so interval=5 gives 5000;
     * counter is used as is.
     */
    private void initHistory(){
        // init parameters
        this.hits = new TrafficHistory();
        String sInterval = config.getInitParameter("interval");
        String sCounter = config.getInitParameter("counter");
        String sTime = config.getInitParameter("time");
        long interval, counter, timeban;

        // interval time
        try{
            interval = Long.parseLong(sInterval);
        }
        catch (Exception e){
            interval = -1;
        }

        if (interval <= 0)
            interval = TrafficInterface.DEFAULTINTERVAL;
        else
            interval *= 1000;

        // number of maximum hits per interval
        try{
            counter = Long.parseLong(sCounter);
        }
        catch (Exception e){
            counter = -1;
        }

        if (counter <= 0) counter = TrafficInterface.DEFAULTHITS;

        // time of banishment
        try{
            timeban = Long.parseLong(sTime);
        }
        catch (Exception e){
            timeban = -1;
        }

        if (timeban <= 0)
            timeban = TrafficInterface.DEFAULTBANTIME;
        else
            timeban *= 1000;

        hits.setHitsInterval(interval);
        hits.setMaxHits(counter);
        hits.setBanInterval(timeban);
        // record this object in the context
        config.getServletContext().setAttribute(TrafficInterface.TRAFFICHISTORY, hits);
    }

    private void writeDefaultMessage(HttpServletResponse response) throws IOException{
        response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        response.setContentType("text/html");

        PrintWriter out = response.getWriter();
        StringBuffer buff = new StringBuffer("");
        buff.append("<html>\n");
        buff.append("<head>\n");
        buff.append("<title>503 Service Unavailable</title>\n");
        buff.append("</head>\n");
        buff.append("<body>\n");
        buff.append("<center><h1>Traffic Filter</h1></center>\n");
        buff.append("<p><p>Your request has been canceled\n");
        buff.append("<p><p>" + TrafficInterface.CPR + " ");
        buff.append(TrafficInterface.VERSION);
        buff.append("</body>\n");
        buff.append("</html>");
        out.println(buff.toString());
        out.flush();
    }

    private void transferToPage(String page, HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException{
        // The check ignores case, so absolute http or https URLs are redirected through the
        // client, while anything else is forwarded inside this web application.
        if (page.toUpperCase().startsWith("HTTP")){
            response.sendRedirect(response.encodeRedirectURL(page));
        }
        else{
            ServletContext context = config.getServletContext();
            RequestDispatcher rd = context.getRequestDispatcher(response.encodeURL(page));

            rd.forward(request, response);
        }
    }
}
