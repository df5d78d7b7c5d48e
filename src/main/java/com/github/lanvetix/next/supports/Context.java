package com.github.lanvetix.next.supports;

import com.github.lanvetix.next.utils.URIs;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Web 应用上下文：根目录为 ServletContext 的真实路径
 */
public class Context {

    private final String mRoot;

    public Context(String root) {
        mRoot = root;
    }

    /**
     * A path under the application's root: "/templates" and "templates" give the same one.
     */
    public Path resolve(String path) {
        return Paths.get(URIs.connect(mRoot, path));
    }
}
