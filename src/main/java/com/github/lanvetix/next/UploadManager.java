package com.github.lanvetix.next;

import com.github.lanvetix.next.supports.AbstractModule;
import com.github.lanvetix.next.supports.Config;
import com.github.lanvetix.next.supports.Context;
import com.github.lanvetix.next.supports.DispatchChain;
import com.github.lanvetix.next.supports.ImmutableObject;
import com.github.lanvetix.next.utils.TimeAnalysis;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * 文件上传管理。
 * 当请求时包含文件内容时，将文件内容先写到临时目录，并把表单字段及文件路径保存到请求中。
 * 文件写临时目录操作只需要在初始化时指定即可, <code>Config</code> 参数可用项：
 * <ul>
 * <li><code>memCached</code>: 内存缓存大小(字节):默认64MB</li>
 * <li><code>clearCached</code>: 初始化时：是否清除缓存中的临时文件。</li>
 * </ul>
 * 临时文件缓存目录为 <code>Context</code> 的 <code>resolve("uploadtmp")</code> 目录。
 */
public class UploadManager extends AbstractModule {

    /**
     * The random suffix keeps this key from clashing with other coreParams keys and differs on
     * every class load.
     */
    static final String FORM_KEY = "com.github.lanvetix.next.upload@form.key#" + Math.random();

    private static final int DEFAULT_PRIORITY = -50;

    private static final String UPLOAD_TEMP = "uploadtmp";

    private final DiskFileItemFactory mFactory = new DiskFileItemFactory();
    private final ImmutableObject<String> mTempDir = new ImmutableObject<>();

    @Override
    public void init(Context context, Config config) {
        mLogger.debug("Init...");
        // Parts larger than this many bytes spill to the temp dir. The default is 64 × 1024 × 1024
        // = 67108864.
        final int memCachedSize = (int) config.getValue("memCached", 1024 * 1024 * 64);
        final boolean clearCached = (boolean) config.getValue("clearCached", true);
        mLogger.trace("Config: CACHED_SIZE={}MB", memCachedSize / (1024 * 1024));
        mFactory.setSizeThreshold(memCachedSize);
        // Text fields sent with no charset of their own are read as UTF-8.
        mFactory.setDefaultCharset("UTF-8");
        final Path path = context.resolve(UPLOAD_TEMP);
        mTempDir.setOnce(path.toString());
        // Deleting then recreating empties old uploads. A failure is only logged, and startup
        // continues with the directory in whatever state it is in.
        if(clearCached){
            try {
                mLogger.trace("Clean temp dir: {}", path);
                FileUtils.deleteDirectory(path.toFile());
                Files.createDirectory(path);
            } catch (IOException e) {
                mLogger.trace("Clean temp dir fail", e);
            }
        } else {
            path.toFile().mkdirs();
        }
        mFactory.setRepository(path.toFile());
    }

    @Override
    public void onService(final NextRequest request, final NextResponse response, final DispatchChain chain) throws Exception {
        // Non-multipart requests skip parsing and get no form.
        if (ServletFileUpload.isMultipartContent(request.httpRequest)) {
            mLogger.trace("Accept upload: {}", request.uri);
            final long start = System.nanoTime();
            try {
                final ServletFileUpload upload = new ServletFileUpload(mFactory);
                final Iterator<FileItem> iterator = upload.parseRequest(request.httpRequest).iterator();
                // A repeated field name keeps only its last value. File fields store the path
                // written, not the content; an empty file field is left out.
                final Map<String, Object> form = new HashMap<>();
                while(iterator.hasNext()) {
                    FileItem item = iterator.next();
                    String fieldName = item.getFieldName();
                    if (item.isFormField()) {
                        form.put(fieldName, item.getString());
                    }else{
                        // Keep only the base name so a client path cannot escape the temp dir
                        String fileName = FilenameUtils.getName(item.getName());
                        if (fileName.isEmpty()) {
                            continue;
                        }
                        // Each file gets a directory of its own, so files of the same name do not
                        // overwrite each other
                        Path path = Files.createTempDirectory(Paths.get(mTempDir.get()), "upload").resolve(fileName);
                        item.write(path.toFile());
                        form.put(fieldName, path.toString());
                    }
                }
                // The form is stored only after every part is written. A parse or write exception
                // propagates, skipping the chain, though the timing is still logged.
                UploadForm.use(request).setForm(form);
            }finally {
                TimeAnalysis.log(start, String.format("UploadManager.received(:%s)", request.uri));
            }
        }
        chain.onService(request, response, chain);
    }

    @Override
    public int getPriority() {
        return DEFAULT_PRIORITY;
    }
}
