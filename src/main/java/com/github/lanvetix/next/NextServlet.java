/*
 * Entry servlet. init builds a Context rooted at the web application's real path and a Config from
 * the init-params, scans classes for @Route methods to feed the Router, then initialises the four
 * modules and sorts them by ascending priority. Each request gets its own NextRequest,
 * NextResponse and DispatchChain and passes through the modules in that order. Any exception
 * becomes a 500 whose text is the first message found down the cause chain.
 */
package com.github.lanvetix.next;

import com.github.lanvetix.next.lang.Exceptions;
import com.github.lanvetix.next.supports.AbstractModule;
import com.github.lanvetix.next.supports.Config;
import com.github.lanvetix.next.supports.Context;
import com.github.lanvetix.next.supports.DispatchChain;
import com.github.lanvetix.next.supports.Router;
import com.github.lanvetix.next.utils.ClassFinder;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 框架入口：扫描处理类，初始化模块，把每个请求交给模块处理链。
 * Servlet 的 init-param 即为模块的 <code>Config</code> 参数。
 */
public class NextServlet extends HttpServlet {

    private final Logger mLogger = LoggerFactory.getLogger(NextServlet.class);
    private final List<AbstractModule> mModules = new ArrayList<>();

    @Override
    public void init() throws ServletException {
        final Context context = new Context(getServletContext().getRealPath("/"));
        final Map<String, String> values = new HashMap<>();
        for (Enumeration<String> names = getInitParameterNames(); names.hasMoreElements(); ) {
            final String name = names.nextElement();
            values.put(name, getInitParameter(name));
        }
        final Config config = new Config(values);

        final Router router = new Router();
        final ClassFinder finder = new ClassFinder();
        finder.start();
        finder.walkClasses(name -> {
            // Loaded without initialising the class, so scanning runs no static initialisers;
            // getMethods sees public methods only, inherited ones included.
            final Class<?> clazz = Class.forName(name, false, getClass().getClassLoader());
            boolean isHandler = false;
            for (Method method : clazz.getMethods()) {
                final Route route = method.getAnnotation(Route.class);
                if (route != null) {
                    router.prepare(route.value(), route, clazz, method);
                    isHandler = true;
                }
            }
            // A class with at least one route is consumed, so a later walk of the same finder
            // skips it.
            return isHandler ? ClassFinder.ConsumeResult.CONSUMED : ClassFinder.ConsumeResult.SKIP;
        });
        finder.clean();

        mModules.addAll(Arrays.asList(new UploadManager(), router, new VelocityEngine(), new DownloadManager()));
        for (AbstractModule module : mModules) {
            // Modules are initialised in list order, before the sort; an exception from any
            // module's init, such as a memCached value that is not a number, aborts servlet start.
            module.init(context, config);
        }
        mModules.sort(Comparator.comparingInt(AbstractModule::getPriority));
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        final NextRequest request = new NextRequest(req);
        final NextResponse response = new NextResponse(resp);
        try {
            // A chain keeps its own position, so a new chain per request stops concurrent requests
            // from advancing each other.
            final DispatchChain chain = new DispatchChain(mModules);
            chain.onService(request, response, chain);
        } catch (Exception e) {
            mLogger.error("Fail to serve: " + request.uri, e);
            // Drops what a module had set, such as a download's headers, before the error reply.
            resp.reset();
            response.sendText(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Exceptions.message(e));
        }
    }
}
