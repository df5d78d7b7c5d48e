/*
 * Sends a file as an attachment once a handler has named one through Downloads. When no file is
 * named, it passes the request down the chain. When one is named, it sets the content type and
 * Content-Disposition and streams the file, and it does not call later modules.
 */
package com.github.lanvetix.next;

import com.github.lanvetix.next.supports.AbstractModule;
import com.github.lanvetix.next.supports.DispatchChain;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * 文件下载：处理方法通过 <code>Downloads</code> 指定文件时，以附件形式发送文件内容
 */
public class DownloadManager extends AbstractModule {

    private static final int DEFAULT_PRIORITY = 200;

    @Override
    public int getPriority() {
        return DEFAULT_PRIORITY;
    }

    @Override
    public void onService(NextRequest request, NextResponse response, DispatchChain chain) throws Exception {
        final String filePath = Downloads.getResourcePath(request);
        if (filePath == null) {
            chain.onService(request, response, chain);
            return;
        }
        final Path path = Paths.get(filePath);
        // A name set by the handler wins, else the file's own name is used: data.bin asked for
        // with as=report.bin goes out as report.bin.
        final String name = Downloads.getResourceName(request);
        response.setContentType("application/octet-stream");
        response.httpResponse.setHeader("Content-Disposition",
                "attachment; filename=\"" + (name != null ? name : path.getFileName()) + "\"");
        DownloadTransferAdapter.use(path).dispatch(response);
    }
}
