// Stand-in for the archive platform's user administration (mellevex.jsputil.IMAdminToolbox): only the members the program calls.
package mellevex.jsputil;

import com.calretro.pacs.common.descriptors.usermanager.Session;

import mellevex.exception.IMUserAdminException;
import mellevex.util.Helper;

public class IMAdminToolbox {
    /** Spreads a user's changed data to the other archives; here it records the request. */
    public static void proliferateUser(Session session, String user) throws IMUserAdminException {
        if (session == null) {
            throw new IMUserAdminException("proliferateUser " + user + ": no session");
        }
        Helper.DEBUG("IMAdminToolbox", "proliferateUser " + user + " by " + session.getUser().getUserId());
    }
}
