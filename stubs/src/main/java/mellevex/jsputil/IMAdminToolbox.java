// Stand-in for the archive platform's user administration (mellevex.jsputil.IMAdminToolbox), over
// the tables Users and UserRights.
package mellevex.jsputil;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import mellevex.imsession.IMEnv;

public class IMAdminToolbox {
    /** True when table UserRights gives the user the right. */
    public static boolean hasRightForUser(String user, String right) throws SQLException {
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
                "select 1 from UserRights where USERID=? and RIGHTNAME=?")) {
            ps.setString(1, user);
            ps.setString(2, right);
            return ps.executeQuery().next();
        }
    }
}
