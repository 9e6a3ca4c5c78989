/*
 * Sends a request to the one servlet described by info, using the URI, servlet path and path info
 * set on this dispatcher. include swaps the request's include attributes, application, session and
 * fetch statuses, invokes the servlet, and restores all of them in a finally block. forward clears
 * the response buffer, rewrites the request's path fields through forwardInternal, invokes, then
 * flushes and closes the output. invoke handles temporary and permanent unavailability and builds
 * a filter chain from matching mappings with the security filter innermost, reusing chain nodes
 * cached on the request. It also takes a pooled instance for single-threaded servlets, times
 * service with a phase metric when the gate flag is on, and restores the thread's servlet info and
 * context container afterwards.
 */
package com.dorbevel.server.http;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.util.ByteString;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import oracle.dms.instrument.NounIntf;
import oracle.dms.instrument.PhaseEventIntf;
import oracle.security.jazn.oc4j.JAZNServletResponse;

class ServletRequestDispatcher implements RequestDispatcher {

    /**
     * Threads currently inside service of a shared servlet on the path where metrics are off;
     * every access locks the set itself, and getServletCaller reads it.
     */
    private static HashSet servletThreads = new HashSet();

    public ServletRequestDispatcher(HttpApplication application) {
        if (application == null) throw new NullPointerException("application was null");

        this.application = application;
    }

    private static final ByteString EMPTY_BYTESTRING = new ByteString("");

    /**
     * Target servlet; its name feeds the include name attribute, the forwarded servlet name,
     * filter matching by servlet name and the metric noun.
     */
    ServletInstanceInfo info;

    ByteString requestURI;

    ByteString servletPath;

    ByteString pathInfo;

    private HttpApplication application;

    FileInformation fileInformation;

    /**
     * When non-null, the request is localized to this file with fileInformation before each
     * include or forward.
     */
    File requestedFile;

    /**
     * Built lazily by getServiceMetric and reused for every later call on this dispatcher.
     */
    PhaseEventIntf servicePhase;

    NounIntf noun;

    /**
     * Used when the caller passes a request it has wrapped; it assumes the current thread is an
     * ApplicationServerThread and reads the request held by its handler.
     */
    public DorbevelHttpServletRequest getThreadRequest() {
        return ((ApplicationServerThread) Thread.currentThread()).httpHandler.request;
    }

    public DorbevelHttpServletResponse getThreadResponse() {
        return ((ApplicationServerThread) Thread.currentThread()).httpHandler.response;
    }

    public void include(ServletRequest request, ServletResponse response)
            throws ServletException, IOException {
        ByteString includeRequestURI = EMPTY_BYTESTRING;
        ByteString includeServletPath = EMPTY_BYTESTRING;
        ByteString includePathInfo = EMPTY_BYTESTRING;
        ByteString includeServletName = EMPTY_BYTESTRING;
        HttpApplication previousApplication = application;

        byte previousInputFetchStatus = (byte) 0;
        byte previousFetchStatus = (byte) 0;

        DorbevelHttpServletRequest req = request instanceof DorbevelHttpServletRequest
                ? (DorbevelHttpServletRequest) request
                : getThreadRequest();

        DorbevelHttpServletResponse res = response instanceof DorbevelHttpServletResponse
                ? (DorbevelHttpServletResponse) response
                : getThreadResponse();

        // Each include attribute is saved and then replaced with this dispatcher's target, so the
        // included servlet sees its own paths; the finally block restores them, so nested includes
        // unwind in order.
        includeRequestURI = req.includeRequestURI;
        req.includeRequestURI = this.requestURI;

        includeServletPath = req.includeServletPath;
        req.includeServletPath = this.servletPath;

        includePathInfo = req.includePathInfo;
        req.includePathInfo = this.pathInfo;

        includeServletName = req.includeServletName;
        req.includeServletName = this.info.name;

        // The request's current application becomes the original one and this dispatcher's
        // application becomes current; the older original is kept for restoring.
        previousApplication = req.originalApplication;
        req.originalApplication = req.application;
        req.application = this.application;

        DorbevelHttpSession local = req.session;
        // A session belongs to one application, so it is hidden for a cross-context include and
        // put back in the finally block.
        if (req.application != req.originalApplication) req.session = null;

        previousInputFetchStatus = req.inputFetchStatus;
        previousFetchStatus = res.outputFetchStatus;
        byte all = res.outputFetchStatus;

        // Fetch statuses start from 0 for the included resource; the saved values are written back
        // after it returns.
        res.outputFetchStatus = 0;
        req.inputFetchStatus = 0;
        if (requestedFile != null) req.localize(requestedFile, fileInformation, true);
        boolean oldIsIncluded = res.isIncluded;
        // Marks the response as included for the duration of the call; the old value is restored
        // so an include nested inside another include still reports true afterwards.
        res.isIncluded = true;
        try {
            invoke(request, response);
        } finally {
            req.session = local;

            res.outputFetchStatus = all;
            req.includeRequestURI = includeRequestURI;
            req.includeServletPath = includeServletPath;
            req.includeServletName = includeServletName;
            req.includePathInfo = includePathInfo;

            req.inputFetchStatus = previousInputFetchStatus;
            res.outputFetchStatus = previousFetchStatus;

            req.application = req.originalApplication;
            req.originalApplication = previousApplication;
            res.isIncluded = oldIsIncluded;
        }
    }

    public void forward(ServletRequest request, ServletResponse genericResponse)
            throws ServletException, IOException {
        HttpServletResponse response;

        try {
            // A response that is not an HttpServletResponse is rejected with a ServletException
            // rather than a raw cast error.
            response = (HttpServletResponse) genericResponse;
        } catch (ClassCastException e) {
            throw new ServletException("This resource only accepts HttpServletResponse instances");
        }

        DorbevelHttpServletRequest req = request instanceof DorbevelHttpServletRequest
                ? (DorbevelHttpServletRequest) request
                : getThreadRequest();

        // The security wrapper is peeled off so the server's own response type can be detected and
        // its fields used directly.
        if (response instanceof JAZNServletResponse) {
            response = (HttpServletResponse) ((HttpServletResponseWrapper) response).getResponse();
        }

        if (response instanceof DorbevelHttpServletResponse) {
            DorbevelHttpServletResponse res = (DorbevelHttpServletResponse) response;
            // Content-Location is the context path followed by the target URI, e.g. "/shop" and
            // "/cart.jsp" give "/shop/cart.jsp".
            res.contentLocation = new ByteString(application.contextPath).concat(requestURI);
            // Uncommitted output from the forwarding servlet is discarded before the target writes
            // anything.
            res.resetBuffer();

            if (res.writer != null) res.writer = null;

            this.forwardInternal(request, response);

            // After the target returns, output is flushed and closed so the forwarding servlet
            // cannot append to the response.
            res.flushBuffer();

            if (res.writer != null) res.writer.close();

            if (res.out != null) res.out.closeFinally();

            if (res instanceof AJPHttpServletResponse) {
                ((AJPHttpServletResponse) res).setCloseBuffer(true);
            }
        } else {
            // Fallback for foreign response types, using only the servlet API.
            response.setHeader("Content-Location", application.contextPath + requestURI);
            response.resetBuffer();
            forwardInternal(request, response);
            response.flushBuffer();
            // getWriter throws IllegalStateException when the target already used the output
            // stream, so the stream is closed instead.
            try {
                PrintWriter writer = response.getWriter();
                writer.close();
            } catch (IllegalStateException e) {
                OutputStream outstream = response.getOutputStream();
                outstream.close();
            }
        }
    }

    /**
     * Gives the request the target's own URI, servlet path, name and path info, and clears all
     * include attributes because a forward is not an include. Only requestURI is restored
     * afterwards, and only when it was non-null before; the other path fields keep the target's
     * values.
     */
    public void forwardInternal(ServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        DorbevelHttpServletRequest req = request instanceof DorbevelHttpServletRequest ? (DorbevelHttpServletRequest) request : getThreadRequest();

        DorbevelHttpServletResponse res = response instanceof DorbevelHttpServletResponse ? (DorbevelHttpServletResponse) response : getThreadResponse();

        // Dropping the session makes a cross-context target look up its own application's session.
        if (this.application != req.application) req.session = null;

        ByteString includeRequestURI = req.requestURI;
        req.includeServletPath = null;
        req.includeRequestURI = null;
        req.includePathInfo = null;
        req.includeServletName = null;

        req.requestURI = this.requestURI;
        res.outputFetchStatus = 0;

        req.servletPath = this.servletPath;
        req.servletName = this.info.name.toString();
        req.pathInfo = this.pathInfo;
        req.application = application;

        // When no content type is set yet, the application's configured default is used if one was
        // given explicitly, otherwise "text/plain".
        if ((res.contentTypeHeader == null) && (res.contentType == null)) {
            if (application.getConfig().isExplicitDefaultContentType()) {
                res.setContentType(application.getConfig().getDefaultContentType());
            } else {
                res.setContentType("text/plain");
            }
        }

        if (requestedFile != null) req.localize(requestedFile, fileInformation, true);

        try {
            // With autoJoinSession on, a session is created before the target runs; the cast
            // assumes an HTTP request.
            if (application.autoJoinSession) ((HttpServletRequest) request).getSession(true);

            invoke(request, response);
        } finally {
            if (includeRequestURI != null) req.requestURI = includeRequestURI;
        }
    }

    /**
     * Services the target through any matching filters, recording unavailability the servlet
     * reports and turning other failures into ServletException or IOException.
     */
    private void invoke(ServletRequest request, ServletResponse response)
            throws IOException, ServletException {
        // A servlet stays unavailable while unavailableTime is -1 or still in the future; once the
        // time has passed, the state is cleared and the request proceeds.
        if (info.unavailable) {
            long systemTime = System.currentTimeMillis();
            if (info.unavailableTime == -1 || info.unavailableTime > systemTime) {
                // A permanently unavailable servlet has no retry time
                if (info.unavailableTime != -1) {
                    ((HttpServletResponse) response).setHeader(
                            "Retry-After",
                            String.valueOf((info.unavailableTime - systemTime) / 1000));
                }
                ((HttpServletResponse) response).sendError(503, info.unavailableReason);
                // Example: 30,500 ms left gives a Retry-After of 30, because integer division
                // truncates.
                return;
            }
            info.unavailable = false;
            info.unavailableReason = null;
            info.unavailableTime = 0;
        }

        ApplicationServerThread thread = (ApplicationServerThread) Thread.currentThread();

        // Thread-wide servlet info and context container point at this target during the call; the
        // outer finally restores the caller's values, so nested dispatches unwind correctly.
        ServletInstanceInfo previousInfo = thread.servletInfo;
        thread.servletInfo = info;

        ContextContainer previousContainer = thread.state.contextContainer;
        thread.state.contextContainer = application;

        try {
            try {
                RuntimeFilterMapping[] filterMappings = application.filterMappings;
                Filter securityFilter = application.securityFilter;

                // The filter path runs only when the application has filter mappings or a security
                // filter; otherwise execution falls through to the direct service call below.
                if (filterMappings != null || securityFilter != null) {
                    int i = 0;

                    Filter first = null;
                    DorbevelFilterChain currentFilterChain = null;
                    DorbevelFilterChain firstFilterChain = null;

                    ByteString requestURI = this.requestURI;

                    DorbevelHttpServletRequest dorbevelRequest;

                    if (request instanceof DorbevelHttpServletRequest) {
                        dorbevelRequest = (DorbevelHttpServletRequest) request;
                    } else {
                        dorbevelRequest = ((ApplicationServerThread) Thread.currentThread()).httpHandler.request;
                    }

                    //Let us initialize the security filter if needed.
                    if (securityFilter != null) {
                        // The security filter is initialized once per application; the check and
                        // init run under the application's lock so two threads cannot both
                        // initialize it.
                        synchronized (application) {
                            if (!application.securityFilterInited) {
                                Properties securityFilterProperties = application.getConfig().getSecurityFilterProperties();
                                DorbevelFilterConfig filterConfig = new DorbevelFilterConfig(
                                        application,
                                        securityFilterProperties,
                                        "JAZNFilter",
                                        null);
                                securityFilter.init(filterConfig);
                                application.securityFilterInited = true;
                            }
                        }
                    }

                    int numOfFilterMappings = (filterMappings == null) ? 0 : filterMappings.length;

                    for (i = 0; i < numOfFilterMappings; i++) {
                        try {
                            RuntimeFilterMapping mapping = filterMappings[i];
                            // A null pattern part matches anything. Example: start "/admin", end
                            // null and servletName null match "/admin/users" for any servlet.
                            if ((mapping.start == null || requestURI.startsWith(mapping.start))
                                    && (mapping.end == null || requestURI.endsWith(mapping.end))
                                    && (mapping.servletName == null || info.name
                                            .equals(mapping.servletName))) {
                                // The first matching filter is called directly; every later match
                                // becomes a node in a linked chain that the filters pass control
                                // along.
                                if (first == null) {
                                    first = mapping.instance;

                                    if (first == null) {
                                        // Filter instances are fetched from the application's
                                        // filter config on first use and cached on the mapping.
                                        mapping.config = application.getFilterConfig(mapping.filter);
                                        first = mapping.instance = mapping.config.instance;
                                    }

                                    // In development mode a stale filter config resets the
                                    // application and reloads the filter before it is used.
                                    if (application.development && !mapping.config.isUpToDate()) {
                                        application.reset();

                                        mapping.config = application
                                                .getFilterConfig(mapping.filter);
                                        first = mapping.instance = mapping.config.instance;
                                    }
                                } else {
                                    if (firstFilterChain == null) {
                                        // Chain nodes are popped from the request's cache when
                                        // available and pushed back in the finally block, so
                                        // repeated dispatches on one request reuse them.
                                        if (dorbevelRequest.filterChainCacheCount == 0) {
                                            currentFilterChain = new DorbevelFilterChain();

                                        } else {
                                            currentFilterChain = dorbevelRequest.filterChainCache[--dorbevelRequest.filterChainCacheCount];
                                        }

                                        firstFilterChain = currentFilterChain;

                                        if (mapping.instance == null) {
                                            mapping.config = application
                                                    .getFilterConfig(mapping.filter);
                                            mapping.instance = mapping.config.instance;
                                        }

                                        if (application.development && !mapping.config.isUpToDate()) {
                                            application.reset();

                                            mapping.config = application
                                                    .getFilterConfig(mapping.filter);
                                            mapping.instance = mapping.config.instance;
                                        }

                                        currentFilterChain.filter = mapping.instance;

                                    } else {
                                        if (dorbevelRequest.filterChainCacheCount == 0) {
                                            currentFilterChain = currentFilterChain.next = new DorbevelFilterChain();

                                        } else {
                                            currentFilterChain = currentFilterChain.next = dorbevelRequest.filterChainCache[--dorbevelRequest.filterChainCacheCount];
                                        }

                                        if (mapping.instance == null) {
                                            mapping.config = application
                                                    .getFilterConfig(mapping.filter);
                                            mapping.instance = mapping.config.instance;
                                        }

                                        if (application.development && !mapping.config.isUpToDate()) {
                                            application.reset();

                                            mapping.config = application
                                                    .getFilterConfig(mapping.filter);
                                            mapping.instance = mapping.config.instance;
                                        }

                                        currentFilterChain.filter = mapping.instance;

                                    }
                                }
                            }
                        } catch (java.lang.InstantiationException ex) {
                            // Failure to create a filter instance surfaces as a ServletException
                            // carrying only the message.
                            throw new ServletException(ex.getMessage());
                        }
                    }

                    //The security filter should be the innermost filter
                    if (first == null) {
                        first = securityFilter;
                    } else if (securityFilter != null) {
                        if (firstFilterChain == null) {
                            currentFilterChain = new DorbevelFilterChain();
                            firstFilterChain = currentFilterChain;
                            firstFilterChain.filter = securityFilter;
                        } else {
                            currentFilterChain = currentFilterChain.next = new DorbevelFilterChain();
                            currentFilterChain.filter = securityFilter;
                        }
                    }

                    if (first != null) {
                        // The post-filter servlet and file recorded on the request are swapped for
                        // this target while the filters run, and restored afterwards.
                        Servlet previousServlet = dorbevelRequest.currentPostFilterServlet;
                        FileRequestDispatcher previousFile = dorbevelRequest.currentPostFilterFile;
                        Servlet currentServlet = null;

                        // A single-threaded servlet takes its own pooled instance, which the
                        // finally block releases; others share info.servlet.
                        if (info.singleThreaded) {
                            currentServlet = info.getInstance();
                        } else {
                            currentServlet = info.servlet;
                        }
                        PhaseEventIntf pe = null;
                        long token = -1;
                        try {
                            dorbevelRequest.currentPostFilterServlet = currentServlet;
                            dorbevelRequest.currentPostFilterFile = null;

                            if (ApplicationServer.DMS_GATE) {
                                pe = getServiceMetric();
                                token = pe.start();
                            }

                            if (currentFilterChain != null) {
                                // Recycled nodes may still hold an old next link, so the tail's
                                // link is cut to end the chain here.
                                currentFilterChain.next = null;
                                first.doFilter(request, response, firstFilterChain);
                            } else {
                                // With a single filter there are no nodes, and it receives
                                // ResourceFilterChain.INSTANCE as its chain.
                                first.doFilter(request, response, ResourceFilterChain.INSTANCE);
                            }
                        } finally {
                            if (ApplicationServer.DMS_GATE && pe != null) {
                                pe.stop(token);
                                pe = null;
                            }
                            dorbevelRequest.currentPostFilterServlet = previousServlet;
                            dorbevelRequest.currentPostFilterFile = previousFile;

                            if (info.singleThreaded) info.releaseInstance(currentServlet);

                            // Recycle the filter chain
                            if (firstFilterChain != null) {
                                // Walks from the first node to the tail, pushing each onto the
                                // request's cache. The cache starts with 2 slots and doubles when
                                // full. Example: three nodes and an empty cache take slots 0 and
                                // 1, then the third grows the cache to 4 and takes slot 2.
                                for (;;) {
                                    if (dorbevelRequest.filterChainCacheCount == 0) {
                                        if (dorbevelRequest.filterChainCache == null) {
                                            dorbevelRequest.filterChainCache = new DorbevelFilterChain[2];
                                        }

                                        dorbevelRequest.filterChainCache[0] = firstFilterChain;
                                        dorbevelRequest.filterChainCacheCount = 1;

                                    } else {
                                        if (dorbevelRequest.filterChainCacheCount >= dorbevelRequest.filterChainCache.length) {
                                            DorbevelFilterChain[] newCache = new DorbevelFilterChain[dorbevelRequest.filterChainCache.length * 2];

                                            System.arraycopy(
                                                    dorbevelRequest.filterChainCache,
                                                    0,
                                                    newCache,
                                                    0,
                                                    dorbevelRequest.filterChainCache.length);
                                            dorbevelRequest.filterChainCache = newCache;
                                        }

                                        dorbevelRequest.filterChainCache[dorbevelRequest.filterChainCacheCount++] = firstFilterChain;
                                    }

                                    if (firstFilterChain == currentFilterChain) break;

                                    firstFilterChain = firstFilterChain.next;
                                }
                            }
                        }
                        // Filters already led to the servlet, so the direct service call below
                        // must be skipped.
                        return;
                    }
                }

                // Without filters the servlet is called directly; a pooled instance is always
                // released, even when service throws.
                if (info.singleThreaded) {
                    Servlet servlet = info.getInstance();
                    if (ApplicationServer.DMS_GATE) {
                        PhaseEventIntf pe = getServiceMetric();
                        long token = pe.start();
                        try {
                            servlet.service(request, response);
                        } finally {
                            pe.stop(token);
                            info.releaseInstance(servlet);
                        }
                    } else {
                        try {
                            servlet.service(request, response);
                        } finally {
                            info.releaseInstance(servlet);
                        }
                    }
                } else {
                    if (ApplicationServer.DMS_GATE) {
                        PhaseEventIntf pe = getServiceMetric();
                        long token = pe.start();
                        try {
                            info.servlet.service(request, response);
                        } finally {
                            pe.stop(token);
                        }
                    } else {
                        // The thread is registered only on this shared, metrics-off branch, so
                        // getServletCaller is true only there.
                        synchronized (servletThreads) {
                            servletThreads.add(Thread.currentThread());
                        }
                        try {
                            info.servlet.service(request, response);
                        } finally {
                            synchronized (servletThreads) {
                                servletThreads.remove(Thread.currentThread());
                            }
                        }
                    }
                }
            } catch (UnavailableException unavailableException) {
                // Positive seconds mark a temporary outage, e.g. 60 sets unavailableTime 60,000 ms
                // ahead and sends Retry-After 60. -1 marks a permanent one. Any other value leaves
                // the servlet available but still answers 503.
                int seconds = unavailableException.getUnavailableSeconds();
                if (seconds > 0) {
                    info.unavailableTime = System.currentTimeMillis() + (seconds * 1000);
                    info.unavailableReason = unavailableException.getLocalizedMessage();
                    info.unavailable = true;
                    ((HttpServletResponse) response).setIntHeader("Retry-After", seconds);
                } else if (seconds == -1) {
                    info.unavailableReason = unavailableException.getLocalizedMessage();
                    info.unavailable = true;
                    info.unavailableTime = -1;
                }
                try {
                    ((HttpServletResponse) response).sendError(503, info.unavailableReason);
                } catch (ClassCastException cce) {
                }
            } catch (Throwable cause) {
                if (cause instanceof ServletException) {
                    throw (ServletException) cause;
                } else if (cause instanceof IOException) {
                    throw (IOException) cause;
                } else {
                    throw new ServletException("Error in servlet", cause);
                }
            }
        } finally {
            thread.servletInfo = previousInfo;
            thread.state.contextContainer = previousContainer;
        }
    }

    public String toString() {
        return "Servlet: " + info.name;
    }

    public HttpApplication getApplication() {
        return application;
    }

    public void setApplication(HttpApplication application) {
        if (application == null) throw new NullPointerException("application was null");

        this.application = application;
    }

    /**
     * On failure the error is logged and servicePhase stays null, so creation is tried again on
     * the next call.
     */
    public PhaseEventIntf getServiceMetric() {
        if (servicePhase == null) {
            try {
                servicePhase = ApplicationServer.phaseEventFactory().create(
                        getNoun(),
                        "service",
                        "servlet_metric");
                servicePhase.deriveMetric(127);
            } catch (Exception e) {
                getApplication().log("Unable to create phase sensor", e);
            }
        }
        return servicePhase;
    }

    /**
     * The noun is stored on the shared ServletInstanceInfo, so every dispatcher for the same
     * servlet reuses one noun, created under the application's servlets noun.
     */
    private NounIntf getNoun() {
        if (noun == null) {
            try {
                NounIntf servletNoun;
                if (info.servletNoun == null) {
                    NounIntf parent = getApplication().getServletsNoun();
                    servletNoun = ApplicationServer.nounFactory().create(
                            parent,
                            info.name.toString(),
                            "oc4j_servlet");
                    info.servletNoun = servletNoun;
                }

            } catch (Exception e) {
                getApplication().log("Unable to create servlet noun", e);
            }
        }
        return info.servletNoun;
    }

    /**
     * True only while thread t is inside a shared servlet's service call made with metrics off.
     */
    static public boolean getServletCaller(Thread t) {
        synchronized (servletThreads) {
            return servletThreads.contains(t);
        }
    }
}
