// Stand-in for the archive platform's study helper (mellevex.jsputil.StudyToolbox): the members the
// program calls, over the study and object tables and the repository.
package mellevex.jsputil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import mellevex.imsession.IMEnv;

public class StudyToolbox {
    /** True when the study's row marks it as an order (ISORDER = 1). */
    public static boolean isOrder(String uid) {
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
                "select ISORDER from " + IMEnv.getEnv("STUDYTBL") + " where STYIUID=?")) {
            ps.setString(1, uid);
            ResultSet rs = ps.executeQuery();
            return rs.next() && rs.getInt(1) == 1;
        } catch (Exception e) {
            mellevex.util.Helper.defaultCatch(e);
            return false;
        }
    }

    /** Removes the series' objects of the study, rows and files; a series without objects is an IMException. */
    public static void deleteSeries(mellevex.imsession.IMSession session, String study, String series, String user)
            throws mellevex.exception.IMException {
        if (mellevex.dcprocessing.StudyRemover.removeObjects(study, "SEUI", series) == 0) {
            throw new mellevex.exception.IMException("No series " + series + " in study " + study);
        }
    }
}
