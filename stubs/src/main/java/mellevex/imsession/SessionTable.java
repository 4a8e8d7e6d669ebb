// Part of the sign-in stand-ins (IMSession, Sessita, EnvelopeManager and the check behind EPWLink):
// the one place where the archive session id is read from a request and looked up in the Session table.
package mellevex.imsession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class SessionTable {
    /** The cookie, or else the request parameter, that carries the archive session id. */
    public static final String NAME = "sessionid";

    public static String idFrom(HttpServletRequest request) {
        if (request.getCookies() != null) {
            for (Cookie c : request.getCookies()) {
                if (NAME.equals(c.getName())) {
                    return c.getValue();
                }
            }
        }
        return request.getParameter(NAME);
    }

    /** Returns {USERID, EXPIRED} of the newest sign-on of the session, or null when there is none. */
    public static String[] find(String sid) throws SQLException {
        if (sid == null) {
            return null;
        }
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
                "select USERID, EXPIRED from Session where SID=? order by SIGNON desc")) {
            ps.setString(1, sid);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? new String[] { rs.getString(1), rs.getString(2) } : null;
        }
    }

    public static boolean isExpired(String[] row) {
        return row != null && "1".equals(row[1]);
    }
}
