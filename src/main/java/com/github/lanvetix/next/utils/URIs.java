/*
 * String helpers for joining a root and a path with a single slash, and for splitting a string
 * into non-empty segments.
 */
package com.github.lanvetix.next.utils;

import java.util.ArrayList;
import java.util.List;

public class URIs {

    public static String connect(String root, String path){
        final boolean starts = path.startsWith("/");
        final boolean ends = root.endsWith("/");
        final String uri;
        // Ensures exactly one slash at the join: ("a/", "/b") and ("a", "b") both give "a/b".
        if (ends && starts){
            uri = root + path.substring(1);
        }else {
            uri = root + ((ends || starts)?"":"/") + path;
        }
        return uri;
    }

    public static List<String> fastParse(String uri, char ch, boolean addAtFirst){
        final List<String> segments = new ArrayList<String>();
        if (addAtFirst){
            segments.add(String.valueOf(ch));
        }
        int index = 0, preIndex = index;
        // Empty pieces between adjacent separators are skipped: "/user//{id}/" with '/' and
        // addAtFirst gives ["/", "user", "{id}"].
        while ((index = uri.indexOf(ch, index)) != -1) {
            if (preIndex != index) {
                segments.add(uri.substring(preIndex, index));
            }
            preIndex = ++index;
        }
        // Adds the text after the last separator, if any remains.
        if (preIndex < uri.length()) {
            segments.add(uri.substring(preIndex));
        }
        return segments;
    }

    public static List<String> fastParseURL(String URI){
        return fastParse(URI, '/', true);
    }

}
