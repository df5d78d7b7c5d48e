/*
 * Collects the fully qualified names of every .class file under the classpath root directory and
 * lets callers consume them one by one. start() clears the list, walks the directory tree from the
 * "/" resource and converts each relative file path to a dotted class name. walkClasses() then
 * offers each name to a Visitor and drops those it reports as consumed, so later walks only see
 * the leftovers. clean() empties the list.
 */
package com.github.lanvetix.next.utils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClassFinder {

    public static enum ConsumeResult{ CONSUMED, SKIP }

    public static interface Visitor{
        ConsumeResult visit(String clazz) throws Exception;
    }

    public static interface PrepareHandler<T>{
        void prepare(String route, T config, Class<?> tar, Method handler);
    }

    private final Logger mLogger = LoggerFactory.getLogger(ClassFinder.class);
    /**
     * Shared by start, walkClasses and clean; it holds dotted class names, not Class objects.
     */
    private final ArrayList<String> mClasses = new ArrayList<String>();

    public void start(){
        mClasses.clear();
        final long scanTime = System.nanoTime();
        final URL url = getClass().getResource("/");
        try {
            // Any failure in the URI conversion or in the walk is rethrown unchecked, so a scan
            // either completes or aborts start().
            final Path base = Paths.get(url.toURI());
            mLogger.debug("Searching path: {}", base);
            FileVisitor<Path> visitor  = new SimpleFileVisitor<Path>(){
                @Override
                public FileVisitResult visitFile(Path path, BasicFileAttributes attr) throws IOException {
                    final String name = base.relativize(path).toString();
                    if (name.endsWith(".class")) {
                        mClasses.add(resolveName(name));
                    }
                    return FileVisitResult.CONTINUE;
                }
            };
            Files.walkFileTree(base, visitor);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        TimeAnalysis.log(scanTime, "Scan classes:" + mClasses.size());
    }

    public void walkClasses(Visitor visitor){
        if (mClasses == null){
            throw new IllegalStateException("Cannot walk classes after scanner closed!");
        }
        final int max = mClasses.size() -1;
        // Consumed names are removed only after the loop, so indices stay valid while iterating;
        // if the visitor throws, nothing is removed.
        final List<String> deleteRef = new ArrayList<String>();
        try {
            for (int i=0;i<=max;i++){
                final String item = mClasses.get(i);
                if (ConsumeResult.CONSUMED.equals(visitor.visit(item))){
                    deleteRef.add(item);
                }
            }
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
        mClasses.removeAll(deleteRef);
    }

    public void clean(){
        mClasses.clear();
    }

    private static String resolveName(String name) {
        // Splits on the platform separator and joins with dots, cutting the 6-character ".class"
        // suffix: "com/a/B.class" becomes "com.a.B".
        final List<String> segments = URIs.fastParse(name, File.separator.charAt(0), false);
        StringBuilder ret = new StringBuilder();
        for (String seg : segments){
            if (seg.contains(".class")){
                ret.append(seg.substring(0, seg.length()-6));
            }else{
                ret.append(seg).append('.');
            }
        }
        return ret.toString();
    }
}
