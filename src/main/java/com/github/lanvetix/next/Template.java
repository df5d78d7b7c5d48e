/*
 * Collects what a Velocity render needs for one request: a template name and a variable map. Both
 * are stored in request.coreParams under VelocityEngine's TPL_KEY and PARAM_KEY. Handlers get an
 * instance with use(request), then chain render, put, putAll and useRequestParams in any order.
 * Each call writes straight into the request, so the instance itself holds nothing but the
 * request. VelocityEngine later reads the same entries through the two static getters.
 */
package com.github.lanvetix.next;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * 使用Velocity模板渲染
 */
public class Template {

    private final NextRequest request;

    private Template(NextRequest request) {
        this.request = request;
    }

    /**
     * 获取一个 Template 对象
     * @return Template 对象
     */
    public static Template use(NextRequest request){
        return new Template(request);
    }

    /**
     * 指定渲染的模版名称
     * @param templateName - 模版文件名称，位于 templates 目录
     * @return SELF
     */
    public Template render(String templateName) {
        request.coreParams.put(VelocityEngine.TPL_KEY, templateName);
        return this;
    }

    /**
     * 给模版添加变量参数
     * @param key - 参数名
     * @param value - 参数值
     * @return SELF
     */
    public Template put(String key,Object value){
        getTemplateParams().put(key,value);
        return this;
    }

    /**
     * 给模版添加多个变量参数
     * @param map - Map 集合
     * @return SELF
     */
    public Template putAll(Map<String,Object> map){
        getTemplateParams().putAll(map);
        return this;
    }

    /**
     * 使用 Http 请求里的参数
     */
    public Template useRequestParams(){
        Map<String,Object> params = getTemplateParams();
        // HTTP parameters go in first and request.userParams are copied after them, so a user
        // parameter with the same name overwrites the HTTP value. For a multi-valued parameter
        // only the value getParameter returns, the first, is kept.
        Enumeration<String> keys = request.httpRequest.getParameterNames();
        while (keys.hasMoreElements()){
            String key = keys.nextElement();
            params.put(key,request.httpRequest.getParameter(key));
        }
        params.putAll(request.userParams);
        return this;
    }

    /**
     * Returns null when no template was chosen, which VelocityEngine treats as a signal to pass
     * the request on.
     */
    static String getRenderTemplateName(NextRequest request){
        return request.coreParams.containsKey(VelocityEngine.TPL_KEY)?
                (String)request.coreParams.get(VelocityEngine.TPL_KEY) : null;
    }

    @SuppressWarnings("unchecked")
    static Map<String,Object> getRenderTemplateParams(NextRequest request){
        return (Map<String,Object>) request.coreParams.get(VelocityEngine.PARAM_KEY);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getTemplateParams() {
        // Creates and stores the map on first use, so later put calls and the engine's getter see
        // the same instance.
        Map<String, Object> params = (Map<String, Object>) request.coreParams.get(VelocityEngine.PARAM_KEY);
        if (params == null){
            params = new HashMap<>();
            request.coreParams.put(VelocityEngine.PARAM_KEY, params);
        }
        return params;
    }
}
