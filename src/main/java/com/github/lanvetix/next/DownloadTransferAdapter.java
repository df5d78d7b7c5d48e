/*
 * Streams a file's bytes into an HTTP response's output stream. use wraps a path, and dispatch
 * copies the whole file with a channel-to-channel transfer, closing both channels afterward.
 */
package com.github.lanvetix.next;

import java.io.File;
import java.io.FileInputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Path;

final class DownloadTransferAdapter{

    private final File inputFile;

    private DownloadTransferAdapter(Path path) {
        this.inputFile = path.toFile();
    }

    static DownloadTransferAdapter use(Path path){
        return new DownloadTransferAdapter(path);
    }

    public void dispatch(final NextResponse response) throws Exception {
        // Try-with-resources closes the file channel and the wrapped response stream, even when
        // the copy throws.
        try(FileChannel inChannel = new FileInputStream(inputFile).getChannel();
            WritableByteChannel outChannel = Channels.newChannel(response.httpResponse.getOutputStream())){
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
    }
}
