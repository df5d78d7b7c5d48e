/*
 * Renders a Velocity template as the response when a handler has chosen one through Template, and
 * otherwise hands the request down the dispatch chain. init builds the underlying Velocity engine
 * once from the templates directory resolved by the context, and onService relies on that having
 * run. On each request, onService reads the template name and variable map that Template stored in
 * request.coreParams. It merges them into a string and sends it as text/html, and a merge error
 * becomes a 500 text response.
 */
package com.github.lanvetix.next;

import com.github.lanvetix.next.lang.Exceptions;
import com.github.lanvetix.next.supports.AbstractModule;
import com.github.lanvetix.next.supports.Config;
import com.github.lanvetix.next.supports.Context;
import com.github.lanvetix.next.supports.DispatchChain;
import com.github.lanvetix.next.utils.TimeAnalysis;

import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.runtime.RuntimeConstants;

/**
 * VelocityEngine 模版渲染引擎
 */
public class VelocityEngine extends AbstractModule{

    /**
     * The random suffix is fixed when the class loads, so the keys differ between runs and the
     * entries can be reached only through these constants.
     */
    static final String TPL_KEY = "com.github.lanvetix.next.template.velocity@tpl.name#"+Math.random();
    static final String PARAM_KEY = "com.github.lanvetix.next.template.velocity@tpl.params#"+Math.random();

    private static final int DEFAULT_PRIORITY = 100;
    private static final String TPL_DIR = "/templates";

    private final org.apache.velocity.app.VelocityEngine mEngine;

    public VelocityEngine() {
        mEngine = new org.apache.velocity.app.VelocityEngine();
    }

    @Override
    public void init(Context ctx, Config config) {
        mLogger.debug("Init...");
        final long ts = System.nanoTime();
        Path viewsPath = ctx.resolve(TPL_DIR);
        Properties properties = new Properties();
        properties.setProperty("resource.loader", "file");
        // Templates load from files under the resolved directory, and cached templates are
        // rechecked for changes at the interval given below, in seconds.
        properties.setProperty("file.resource.loader.class","org.apache.velocity.runtime.resource.loader.FileResourceLoader");
        properties.setProperty("file.resource.loader.path", viewsPath.toString());
        properties.setProperty("file.resource.loader.cache", "true");
        properties.setProperty("file.resource.loader.modificationCheckInterval","2");
        properties.setProperty(RuntimeConstants.ENCODING_DEFAULT, "UTF-8");
        properties.setProperty("input.encoding", "UTF-8");
        properties.setProperty("output.encoding", "UTF-8");
        mEngine.init(properties);
        TimeAnalysis.log(ts,"VelocityEngine.init");
    }

    @Override
    public int getPriority() {
        return DEFAULT_PRIORITY;
    }

    @Override
    public void onService(NextRequest request, NextResponse response, DispatchChain chain) throws Exception {
        String tplName = Template.getRenderTemplateName(request);
        if (tplName != null && !tplName.isEmpty()) {
            // A template name that does not resolve throws instead of falling through to the
            // chain.
            if (!mEngine.resourceExists(tplName)) {
                throw new RuntimeException("Template resource(" + tplName + ") not exists !");
            }
            final long ts = System.nanoTime();
            try {
                org.apache.velocity.Template template = mEngine.getTemplate(tplName);
                VelocityContext tplContext = new VelocityContext(Template.getRenderTemplateParams(request));
                // Merging into a buffer first means nothing is sent if the merge fails, so the
                // catch can still send a 500 with the exception message.
                StringWriter writer = new StringWriter();
                try {
                    template.merge(tplContext, writer);
                    response.setContentType("text/html");
                    response.sendText(writer.toString());
                } catch (Exception e) {
                    response.sendText(500, Exceptions.message(e));
                }
            } finally {
                // Timing is logged even when getTemplate or the send throws.
                TimeAnalysis.log(ts, "Velocity.render()");
            }
        }else{
            chain.onService(request,response,chain);
        }
    }
}
