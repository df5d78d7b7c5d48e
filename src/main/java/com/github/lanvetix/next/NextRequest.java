package com.github.lanvetix.next;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 一次请求：原始请求、应用内路径、框架参数及路由参数
 */
public class NextRequest {

    public final HttpServletRequest httpRequest;

    /**
     * The path inside the application, without context path and query: "/hello/bob".
     */
    public final String uri;

    /**
     * The framework's own values for this request, keyed by the modules' random keys.
     */
    final Map<String, Object> coreParams = new HashMap<>();

    /**
     * The values that the matched route's {NAME} segments took.
     */
    public final Map<String, Object> userParams = new HashMap<>();

    public NextRequest(HttpServletRequest httpRequest) {
        this.httpRequest = httpRequest;
        final String pathInfo = httpRequest.getPathInfo();
        this.uri = httpRequest.getServletPath() + (pathInfo == null ? "" : pathInfo);
    }
}
