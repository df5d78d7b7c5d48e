/*
 * Starts NextServlet in an embedded Jetty over a temporary root that holds a template, a binary
 * file and a stale upload, then drives it over real HTTP. The nested Handlers class is found by
 * the servlet's own class scan, so its routes exist only through that scan. Each test checks one
 * behaviour from the outside: template rendering, error and 404 replies, route precedence,
 * multipart upload, attachments, and the effect of init-params.
 */
package com.github.lanvetix.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs NextServlet in Jetty; it finds the handlers below among the test classes.
 */
public class NextServletTest {

    /**
     * Public and static with an implicit no-argument constructor, since Router makes a new
     * instance for every call.
     */
    public static class Handlers {

        @Route("/hello/{name}")
        public void hello(NextRequest request) {
            // Rendered against "Hello $name$mark $!greeting": name comes from the route, mark from
            // put, and greeting from the query string; $! renders nothing when greeting is absent.
            Template.use(request).render("hello.vm").useRequestParams().put("mark", "!");
        }

        @Route("/missing")
        public void missing(NextRequest request) {
            // No such template exists, so rendering fails and the servlet answers 500 with the
            // failure's message.
            Template.use(request).render("nope.vm");
        }

        /**
         * The three /route handlers differ only in their last segment, so the one that answers
         * shows the Router's ordering.
         */
        @Route("/route/fixed")
        public void fixed(NextResponse response) throws Exception {
            response.sendText("static");
        }

        @Route("/route/{id}")
        public void dynamic(NextRequest request, NextResponse response) throws Exception {
            response.sendText("dynamic " + request.userParams.get("id"));
        }

        @Route("/route/*")
        public void all(NextResponse response) throws Exception {
            response.sendText("all");
        }

        /**
         * With no static or dynamic sibling, this * route is the one that answers /any/thing.
         */
        @Route("/any/*")
        public void any(NextResponse response) throws Exception {
            response.sendText("all");
        }

        @Route("/upload")
        public void upload(NextRequest request, NextResponse response) throws Exception {
            final String file = UploadForm.use(request).getField("file", null);
            final String other = UploadForm.use(request).getField("other", null);
            // Replies with five |-separated parts: the note, the stored path of file, the contents
            // of both files, and the empty part's field; the test splits them apart.
            response.sendText(UploadForm.use(request).getField("note", "none") + "|" + file + "|"
                    + new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8) + "|"
                    + new String(Files.readAllBytes(Paths.get(other)), StandardCharsets.UTF_8) + "|"
                    + UploadForm.use(request).getField("empty", "no empty file"));
        }

        @Route("/download/{name}")
        public void download(NextRequest request) {
            // Resolves the route's name under the web root; the optional as query parameter
            // renames the attachment.
            final Downloads downloads = Downloads.use(request).setResourcePath(
                    request.httpRequest.getServletContext().getRealPath("/" + request.userParams.get("name")));
            if (request.httpRequest.getParameter("as") != null) {
                downloads.setResourceName(request.httpRequest.getParameter("as"));
            }
        }
    }

    /**
     * A class rule, so one temporary root outlives every test and the shared server.
     */
    @ClassRule
    public static final TemporaryFolder ROOT = new TemporaryFolder();

    private static Server sServer;
    private static File sStale;

    @BeforeClass
    public static void start() throws Exception {
        ROOT.newFolder("templates");
        Files.write(ROOT.getRoot().toPath().resolve("templates/hello.vm"),
                "Hello $name$mark $!greeting".getBytes(StandardCharsets.UTF_8));
        // The 255 byte checks that the transfer is binary; it reads back as -1 in a Java byte
        // array.
        Files.write(ROOT.newFile("data.bin").toPath(), new byte[]{0, 1, 2, (byte) 255});
        ROOT.newFolder("uploadtmp");
        // Created before the server starts, so its absence afterwards shows that the upload folder
        // was cleared at init.
        sStale = ROOT.newFile("uploadtmp/stale.txt");
        sServer = start(ROOT.getRoot(), Collections.emptyMap());
    }

    @AfterClass
    public static void stop() throws Exception {
        sServer.stop();
    }

    private static Server start(File root, Map<String, String> initParams) throws Exception {
        // Port 0 lets the system choose a free port, which request reads back from the server's
        // URI.
        final Server server = new Server(0);
        final ServletContextHandler handler = new ServletContextHandler();
        // getRealPath resolves against the resource base, so templates, uploadtmp and data.bin lie
        // under the servlet's root.
        handler.setResourceBase(root.getPath());
        final ServletHolder holder = handler.addServlet(NextServlet.class, "/*");
        holder.setInitParameters(initParams);
        // Initialising the servlet at start makes init errors surface from server.start, which the
        // memCached case relies on.
        holder.setInitOrder(0);
        server.setHandler(handler);
        server.start();
        return server;
    }

    private static HttpURLConnection request(String path, String contentType, byte[] body) throws Exception {
        final URL url = new URL("http://127.0.0.1:" + sServer.getURI().getPort() + path);
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Only requests with a body switch to output and set a content type; the others stay GET.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        return connection;
    }

    private static byte[] bytes(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getResponseCode() < 400
                ? connection.getInputStream() : connection.getErrorStream()) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static String text(HttpURLConnection connection) throws Exception {
        return new String(bytes(connection), StandardCharsets.UTF_8);
    }

    @Test
    public void rendersTemplateWithRouteAndRequestValues() throws Exception {
        final HttpURLConnection connection = request("/hello/bob?greeting=hi", null, null);
        assertEquals(200, connection.getResponseCode());
        // The template module's reply is HTML, unlike sendText's text/plain default.
        assertTrue(connection.getContentType().startsWith("text/html"));
        assertEquals("Hello bob! hi", text(connection));
    }

    @Test
    public void missingTemplateIsNamedIn500() throws Exception {
        final HttpURLConnection connection = request("/missing", null, null);
        assertEquals(500, connection.getResponseCode());
        assertEquals("Template resource(nope.vm) not exists !", text(connection));
    }

    @Test
    public void unknownPathIs404() throws Exception {
        // No route has four segments, so Router answers 404 with the path in the text.
        final HttpURLConnection connection = request("/nowhere/at/all", null, null);
        assertEquals(404, connection.getResponseCode());
        assertEquals("No route for: /nowhere/at/all", text(connection));
    }

    @Test
    public void staticWinsOverDynamicAndDynamicOverAll() throws Exception {
        assertEquals("static", text(request("/route/fixed", null, null)));
        // 7 fills {id}; /route/7 would also fit *, but the dynamic route sorts ahead of it.
        assertEquals("dynamic 7", text(request("/route/7", null, null)));
        assertEquals("all", text(request("/any/thing", null, null)));
    }

    @Test
    public void uploadReachesTheHandler() throws Exception {
        // Boundary XyZ with four parts: a non-ASCII field, a file named ../a.txt, a second file
        // also named a.txt, and a file part with an empty filename.
        final String body = "--XyZ\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhé 中\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"../a.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nfile bytes\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"other\"; filename=\"a.txt\"\r\n\r\nother\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"empty\"; filename=\"\"\r\n\r\n\r\n--XyZ--\r\n";
        final HttpURLConnection connection = request("/upload", "multipart/form-data; boundary=XyZ",
                body.getBytes(StandardCharsets.UTF_8));
        final String[] reply = text(connection).split("\\|");
        final Path saved = Paths.get(reply[1]);
        // The first file is stored under its bare name one folder below uploadtmp, and the two
        // a.txt parts keep distinct contents.
        assertEquals(ROOT.getRoot().toPath().resolve("uploadtmp"), saved.getParent().getParent());
        assertEquals("a.txt", saved.getFileName().toString());
        // The empty-filename part yields no field, so its default is returned.
        assertEquals("[hé 中, file bytes, other, no empty file]",
                Arrays.toString(new String[]{reply[0], reply[2], reply[3], reply[4]}));
    }

    @Test
    public void downloadSendsBytesAsNamedAttachment() throws Exception {
        HttpURLConnection connection = request("/download/data.bin?as=report.bin", null, null);
        assertEquals("attachment; filename=\"report.bin\"", connection.getHeaderField("Content-Disposition"));
        assertEquals("[0, 1, 2, -1]", Arrays.toString(bytes(connection)));

        connection = request("/download/data.bin", null, null);
        assertEquals("attachment; filename=\"data.bin\"", connection.getHeaderField("Content-Disposition"));
        assertEquals(4, bytes(connection).length);

        connection = request("/download/none.bin", null, null);
        // Sending a missing file throws; the servlet's reset clears the attachment headers, so the
        // 500 is plain text with no Content-Disposition.
        assertEquals(500, connection.getResponseCode());
        assertTrue(connection.getContentType().startsWith("text/plain"));
        assertEquals(null, connection.getHeaderField("Content-Disposition"));
    }

    @Test
    public void initParametersReachUploadManager() throws Exception {
        // The shared server started with no init-params, so the default setting cleared the stale
        // file made before it.
        assertFalse("clearCached defaults to true", sStale.exists());

        final File root = ROOT.newFolder("kept");
        final File stale = new File(root, "uploadtmp/stale.txt");
        assertTrue(stale.getParentFile().mkdirs() && stale.createNewFile());
        // Only init matters here, so each extra server is stopped right away.
        start(root, Collections.singletonMap("clearCached", "false")).stop();
        assertTrue(stale.exists());
        final File fresh = ROOT.newFolder("fresh");
        start(fresh, Collections.singletonMap("clearCached", "false")).stop();
        assertTrue("uploadtmp is made when it is missing", new File(fresh, "uploadtmp").isDirectory());

        try {
            start(root, Collections.singletonMap("memCached", "abc")).stop();
            fail();
        } catch (Exception e) {
            // The message sits one level down the cause chain of the exception that start throws.
            assertEquals("Type(Integer) fail to invoke method: valueOf(String), Reason: For input string: \"abc\"",
                    e.getCause().getMessage());
        }
    }
}
