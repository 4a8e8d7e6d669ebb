// Stand-in for the archive platform's study opener (mellevex.jsputil.GetpbsToolbox): the studies the
// request names (parameter cStudy, repeated or comma-separated) that exist in the study table and
// are not orders open in the viewer, each at its own host (RedirectToolbox); without any valid
// study the answer is a redirect to the page that request property cIndexPage names.
package mellevex.jsputil;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Vector;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

public class GetpbsToolbox {
    private final IMSession session;
    private final Vector<String> studies = new Vector<>();

    public GetpbsToolbox(IMSession session) {
        this.session = session;
    }

    public void collectAndCheckStudiesToOpen() throws SQLException {
        String[] named = session.request.getParameterValues("cStudy");
        for (String value : named == null ? new String[0] : named) {
            for (String uid : value.split(",")) {
                uid = uid.trim();
                if (uid.isEmpty() || studies.contains(uid)) {
                    continue;
                }
                String order = StudyToolbox.studyField(uid, "ISORDER");
                if (order != null && !"1".equals(order)) {
                    studies.add(uid);
                } else {
                    Helper.ERRORLOG("GetpbsToolbox: study " + uid + " is not in the archive or has no images, left out");
                }
            }
        }
    }

    public void sendResponse() throws IOException, IMException {
        if (studies.isEmpty()) {
            session.response.sendRedirect(session.imRequest.getProperty("cIndexPage"));
            return;
        }
        session.response.setContentType("text/html");
        StringBuilder script = new StringBuilder();
        StringBuilder links = new StringBuilder();
        for (String uid : studies) {
            String host = RedirectToolbox.getRedirectForStudy(session, uid);
            String url = (host == null ? "" : host) + "/EPVWeb/EPVWeb.html?cStudy=" + enc(uid)
                    + (session.sessionId == null ? "" : "&sessionid=" + enc(session.sessionId));
            script.append("window.open('").append(url).append("','_blank');\n");
            links.append("<a href=\"").append(url.replace("&", "&amp;")).append("\" target=\"_blank\">")
                    .append(uid.replace("<", "&lt;")).append("</a><br>\n");
        }
        session.out.print("<html><head><script>\n" + script + "</script></head><body>\n" + links + "</body></html>\n");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
