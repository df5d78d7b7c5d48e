/*
 * Wraps the servlet response with helpers for plain replies; sendText(text) is sendText with
 * status 200.
 */
package com.github.lanvetix.next;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * 一次响应
 */
public class NextResponse {

    public final HttpServletResponse httpResponse;

    public NextResponse(HttpServletResponse httpResponse) {
        this.httpResponse = httpResponse;
    }

    public void setContentType(String contentType) {
        httpResponse.setContentType(contentType);
    }

    public void sendText(String text) throws IOException {
        sendText(HttpServletResponse.SC_OK, text);
    }

    /**
     * Sends text in UTF-8; a content type already set is kept, else it is text/plain.
     */
    public void sendText(int status, String text) throws IOException {
        httpResponse.setStatus(status);
        if (httpResponse.getContentType() == null) {
            httpResponse.setContentType("text/plain");
        }
        // The encoding must be set before getWriter, because the writer's charset is fixed when it
        // is obtained; this is how non-ASCII text reaches the client as UTF-8.
        httpResponse.setCharacterEncoding("UTF-8");
        httpResponse.getWriter().write(text);
    }
}
