/*
 * Retained at runtime so the servlet's scan can read it by reflection; value is the path pattern
 * that Router splits into segments.
 */
package com.github.lanvetix.next;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 处理方法的路由，如 <code>/hello/{name}</code>；方法参数为 NextRequest 和/或 NextResponse
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Route {
    String value();
}
