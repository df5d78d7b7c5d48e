/*
 * Maps request paths to @Route methods. The servlet's scan calls prepare for each annotated
 * method, which splits the pattern into UriSegments numbered by position. init then orders the
 * handlers once, level by level. onService splits the request URI the same way, takes the first
 * handler whose segments match, copies the captured values into userParams, calls the method, and
 * passes the request down the chain. With no match it answers 404.
 */
package com.github.lanvetix.next.supports;

import com.github.lanvetix.next.NextRequest;
import com.github.lanvetix.next.NextResponse;
import com.github.lanvetix.next.Route;
import com.github.lanvetix.next.utils.ClassFinder;
import com.github.lanvetix.next.utils.URIs;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * 路由：按请求路径找到处理方法并调用。
 * 同一层级上静态资源优先于动态资源 {NAME}，动态资源优先于 *。
 */
public class Router extends AbstractModule implements ClassFinder.PrepareHandler<Route> {

    private static final int DEFAULT_PRIORITY = 0;

    private final List<Handler> mHandlers = new ArrayList<>();

    @Override
    public void prepare(String route, Route config, Class<?> tar, Method handler) {
        final List<UriSegment> segments = new ArrayList<>();
        // Patterns are split like request URIs, with the leading "/" at level 0; prepare refuses a
        // malformed segment such as {id with IllegalArgumentException.
        for (String res : URIs.fastParseURL(route)) {
            final UriSegment segment = new UriSegment(res);
            // The level is the segment's index, which match uses to pick the request resource at
            // the same position.
            segment.setLevel(segments.size());
            segments.add(segment);
        }
        mLogger.debug("Route {} -> {}.{}", route, tar.getName(), handler.getName());
        mHandlers.add(new Handler(segments, tar, handler));
    }

    /**
     * Called after the scan: sorts the routes once, so the first handler that matches a request is
     * the preferred one.
     */
    @Override
    public void init(Context context, Config config) {
        mHandlers.sort((a, b) -> compare(a.segments, b.segments));
    }

    @Override
    public int getPriority() {
        return DEFAULT_PRIORITY;
    }

    @Override
    public void onService(NextRequest request, NextResponse response, DispatchChain chain) throws Exception {
        final List<String> resources = URIs.fastParseURL(request.uri);
        for (Handler handler : mHandlers) {
            final Map<String, Object> params = handler.match(resources);
            if (params != null) {
                request.userParams.putAll(params);
                handler.invoke(request, response);
                // After the handler runs, the chain goes on so later modules can act on what it
                // recorded, such as a template or a download.
                chain.onService(request, response, chain);
                return;
            }
        }
        // There is no chain call here, so modules after the router do not run for an unmatched
        // path.
        response.sendText(HttpServletResponse.SC_NOT_FOUND, "No route for: " + request.uri);
    }

    private static int compare(List<UriSegment> a, List<UriSegment> b) {
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            // The higher rank sorts first: for /route/fixed against /route/{id}, level 2 gives 1 -
            // 2 = -1, so the static route comes first.
            final int diff = rank(b.get(i)) - rank(a.get(i));
            if (diff != 0) {
                return diff;
            }
        }
        // Routes of different lengths never match the same request, but must still be ordered
        // apart for the sort to be consistent.
        return a.size() - b.size();
    }

    private static int rank(UriSegment segment) {
        return segment.isGodMatch() ? 0 : segment.isDynamic() ? 1 : 2;
    }

    private static final class Handler {

        final List<UriSegment> segments;
        final Class<?> target;
        final Method method;

        Handler(List<UriSegment> segments, Class<?> target, Method method) {
            this.segments = segments;
            this.target = target;
            this.method = method;
        }

        /**
         * @return the dynamic segments' values, or null when the request does not match
         */
        Map<String, Object> match(List<String> resources) {
            if (resources.size() != segments.size()) {
                return null;
            }
            final Map<String, Object> params = new HashMap<>();
            for (UriSegment segment : segments) {
                final String resource = resources.get(segment.getLevel());
                if (segment.isDynamic()) {
                    params.put(segment.getParamName(), resource);
                } else if (!segment.isGodMatch() && !segment.isMatched(resource)) {
                    return null;
                }
            }
            return params;
        }

        void invoke(NextRequest request, NextResponse response) throws Exception {
            final Class<?>[] types = method.getParameterTypes();
            final Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // Any parameter whose type is exactly NextResponse gets the response; every other
                // parameter gets the request.
                args[i] = NextResponse.class.equals(types[i]) ? response : request;
            }
            // A new instance is made per call with the no-argument constructor, so handler fields
            // keep nothing between requests.
            method.invoke(target.getDeclaredConstructor().newInstance(), args);
        }
    }
}
