// Stand-in for the archive platform's JSP session (mellevex.imsession.IMSession): the caller's
// archive session from the Session table (see SessionTable), with the members the program calls.
package mellevex.imsession;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mellevex.exception.IMContextException;
import mellevex.exception.IMException;

public class IMSession {
    public HttpServletRequest request;
    public HttpServletResponse response;
    public PrintWriter out;
    /** Where the login page sends the user back to. */
    public String regDest;
    /** The signed-in user, set by regOK. */
    public String regID;
    public String sessionId;
    public String regName;
    public String application;
    /** Request-scoped properties that the toolboxes read. */
    public Properties imRequest = new Properties();

    public IMSession(HttpServletRequest request, HttpServletResponse response, Writer writer) {
        this.request = request;
        this.response = response;
        this.out = writer instanceof PrintWriter ? (PrintWriter) writer : new PrintWriter(writer, true);
    }

    /** A session that answers through the response itself (no page writer). */
    public IMSession(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    /** A session of the system itself, not of a signed-in user. */
    public IMSession(String regID, String regName, String application) {
        this.regID = regID;
        this.regName = regName;
        this.application = application;
    }

    public boolean regOK() throws IMException, SQLException {
        return regOK(false, false);
    }

    /**
     * True for a valid archive session; without one, answers with the redirect to the login page
     * (back to regDest) and returns false. An expired session context throws IMContextException.
     */
    public boolean regOK(boolean checkContext, boolean redirect) throws IMException, SQLException {
        sessionId = SessionTable.idFrom(request);
        String[] row = SessionTable.find(sessionId);
        if (row == null) {
            String login = "/main/login.jsp";
            if (regDest != null) {
                login += "?regDest=" + URLEncoder.encode(regDest, StandardCharsets.UTF_8);
            }
            try {
                response.sendRedirect(login);
            } catch (IOException e) {
                throw new IMException(e);
            }
            return false;
        }
        if (SessionTable.isExpired(row)) {
            throw new IMContextException("Session context expired: " + sessionId);
        }
        regID = row[0];
        return true;
    }
}
