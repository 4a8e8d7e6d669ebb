// Stand-in for the archive platform's redirect helper (mellevex.jsputil.RedirectToolbox): a study
// whose row in the study table names another HOST (an URL prefix such as http://host:port) is
// served there; an empty HOST, or this device's own SELF_HOST, means it is held here.
package mellevex.jsputil;

import java.sql.SQLException;

import com.calretro.pacs.common.descriptors.usermanager.Session;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

public class RedirectToolbox {
    public static String getRedirectForStudy(IMSession session, String study) throws IMException {
        return redirectFor(study);
    }

    public static String getRedirectForStudy(Session session, String study) throws IMException {
        return redirectFor(study);
    }

    /** The parameters of the session's request, to hand on with the redirect. */
    public static String getRedirectParams(IMSession session) {
        String query = session.request.getQueryString();
        return query == null ? "" : query;
    }

    private static String redirectFor(String study) throws IMException {
        try {
            String host = StudyToolbox.studyField(study, "HOST");
            if (host == null || host.isEmpty() || host.equals(IMEnv.getEnv("SELF_HOST"))) {
                return null;
            }
            return host;
        } catch (SQLException e) {
            throw new IMException(e);
        }
    }
}
