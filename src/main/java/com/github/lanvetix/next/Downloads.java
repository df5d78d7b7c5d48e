/*
 * Stores a download's file path and name in a request's coreParams under keys made unique per
 * class load by a Math.random() suffix. Setters chain; package-level getters read the values back,
 * giving null when unset.
 */
package com.github.lanvetix.next;

/**
 * 文件下载
 *
 */
public class Downloads {

    /**
     * Because of the random suffix, the key string changes on each class load, so only these
     * constants reach the entries.
     */
    private static final String PATH_KEY = "com.github.lanvetix.next.download@file.params#" + Math.random();
    private static final String NAME_KEY = "com.github.lanvetix.next.download@file.name#" + Math.random();

    private final NextRequest request;

    private Downloads(NextRequest request) {
        this.request = request;
    }

    /**
     * 创建下载
     *
     */
    public static Downloads use(NextRequest request) {
        return new Downloads(request);
    }

    /**
     * 设置待下载文件路径
     *
     * @param filePath 文件路径
     */
    public Downloads setResourcePath(String filePath) {
        request.coreParams.put(PATH_KEY, filePath);
        return this;
    }

    /**
     * 设置下载文件名称
     *
     * @param name 文件名称
     */
    public Downloads setResourceName(String name) {
        request.coreParams.put(NAME_KEY, name);
        return this;
    }

    /**
     * @return 获得待下载文件路径，为空表示没有设置
     */
    static String getResourcePath(NextRequest request) {
        // A missing key yields null. A non-String value under the key fails the cast with
        // ClassCastException.
        return request.coreParams.containsKey(PATH_KEY) ? (String) request.coreParams.get(PATH_KEY) : null;
    }

    /**
     * @return 获得文件名称，为空表示没有设置
     */
    static String getResourceName(NextRequest request) {
        return request.coreParams.containsKey(NAME_KEY) ? (String) request.coreParams.get(NAME_KEY) : null;
    }

}
