/*
 * Sample handlers that NextServlet finds through their @Route methods. hello hands a template and
 * the route's name to the template module. upload answers with a form field and where the uploaded
 * file was stored. download names a file under uploadtmp for the download module to send as an
 * attachment.
 */
package example;

import com.github.lanvetix.next.Downloads;
import com.github.lanvetix.next.NextRequest;
import com.github.lanvetix.next.NextResponse;
import com.github.lanvetix.next.Route;
import com.github.lanvetix.next.Template;
import com.github.lanvetix.next.UploadForm;

import java.nio.file.Paths;

public class HelloHandler {

    @Route("/hello/{name}")
    public void hello(NextRequest request) {
        Template.use(request).render("hello.vm").useRequestParams().put("server", "next");
    }

    @Route("/upload")
    public void upload(NextRequest request, NextResponse response) throws Exception {
        String note = UploadForm.use(request).getField("note", "");
        String file = UploadForm.use(request).getField("file", null);
        // The file field holds the stored file's path, so the reply names only its folder and its
        // file name.
        response.sendText(file == null ? "No file sent, note: " + note
                : "Saved " + Paths.get(file).getParent().getFileName() + "/" + Paths.get(file).getFileName()
                + ", note: " + note);
    }

    @Route("/files/{dir}/{name}")
    public void download(NextRequest request) {
        String name = request.userParams.get("dir") + "/" + request.userParams.get("name");
        Downloads.use(request).setResourcePath(
                request.httpRequest.getServletContext().getRealPath("/uploadtmp/" + name));
    }
}
