// Stand-in for the archive platform's user administration (mellevex.jsputil.IMAdminToolbox), over
// the tables Users and UserRights.
package mellevex.jsputil;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import com.calretro.pacs.common.descriptors.usermanager.Session;

import mellevex.exception.IMUserAdminException;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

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

    /** Spreads a user's changed data to the other archives; here it records the request. */
    public static void proliferateUser(Session session, String user) throws IMUserAdminException {
        if (session == null) {
            throw new IMUserAdminException("proliferateUser " + user + ": no session");
        }
        Helper.DEBUG("IMAdminToolbox", "proliferateUser " + user + " by " + session.getUser().getUserId());
    }
}
