// Stand-in for the archive platform's error page (mellevex.jsputil.ExceptionHandlerToolbox): logs the
// throwable with the user and the request, and answers with a page that shows its message.
package mellevex.jsputil;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.calretro.pacs.common.descriptors.usermanager.Session;

import mellevex.exception.IMException;
import mellevex.util.Helper;

public class ExceptionHandlerToolbox {
    public static void handleThrowable(Throwable th, Session sess, HttpServletResponse response,
            HttpServletRequest request, PrintWriter out) throws InterruptedException, IMException {
        Helper.ERRORLOG("user " + sess.getUser().getUserId() + ", " + request.getRequestURI() + ": "
                + Helper.throwable2String(th));
        if (!response.isCommitted()) {
            response.setContentType("text/html");
        }
        String text = th.getMessage() != null ? th.getMessage() : th.toString();
        out.println("<html><body><h3>Error</h3><p>" + text.replace("&", "&amp;").replace("<", "&lt;")
                + "</p></body></html>");
    }
}
