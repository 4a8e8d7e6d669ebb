// Stand-in for the archive platform's study remover (mellevex.dcprocessing.StudyRemover): acts on the
// study's rows (STUDYTBL, OBJECTTBL, REPORTTBL) and files (object <f>: REPOSITORY_DATA/<study>/<f> and
// <f>.desc, its images REPOSITORY_CACHE/<study>/<f>_*). removeStudy removes rows, reports and files of a
// study that has a row; nukeStudy the same for an order (ISORDER=1); obsoleteStudy and removeFiles with
// obsolete set Object.OBSOLETE=1; invalidate removes the study's CACHE and PROCESSED folders;
// removeFiles (each file must have a row) and partialDelete (rules FIELD=value over SEUI, SPUI, FNAM;
// false when none matched) remove objects; rmiDeleteReports is FALSE when there were no reports.
// The folder, forced, completed and reason parameters are not used here.
package mellevex.dcprocessing;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.RepositoryHandler;

public class StudyRemover {
    private static final String STUDIES = IMEnv.getEnv("STUDYTBL"), OBJECTS = IMEnv.getEnv("OBJECTTBL"),
            REPORTS = IMEnv.getEnv("REPORTTBL");

    public static boolean removeStudy(IMSession session, String study, String folder, String user, boolean forced)
            throws IMException {
        return hasStudy(study) && removeAll(study);
    }

    public static boolean obsoleteStudy(IMSession session, String study, String folder, String user) throws IMException {
        return update("update " + OBJECTS + " set OBSOLETE=1 where STYIUID=?", study) > 0;
    }

    public static boolean invalidate(IMSession session, String study, String folder, String reason, String user)
            throws IMException {
        if (!hasStudy(study)) {
            return false;
        }
        RepositoryHandler.removeResource(RepositoryHandler.CACHE, study);
        RepositoryHandler.removeResource(RepositoryHandler.PROCESSED, study);
        return true;
    }

    public static boolean nukeStudy(IMSession session, String study, String folder, String user, boolean completed)
            throws IMException {
        return StudyToolbox.isOrder(study) && removeAll(study);
    }

    public static boolean removeFiles(IMSession session, String study, String folder, String user, List<String> files,
            boolean obsolete) throws IMException {
        for (String f : files) {
            if (query("select FNAM from " + OBJECTS + " where STYIUID=? and FNAM=?", study, f).isEmpty()) {
                return false;
            }
        }
        for (String f : files) {
            if (obsolete) {
                update("update " + OBJECTS + " set OBSOLETE=1 where STYIUID=? and FNAM=?", study, f);
            } else {
                removeObjects(study, "FNAM", f);
            }
        }
        return true;
    }

    public static boolean partialDelete(IMSession session, String study, String user, List<String> rules)
            throws IMException {
        int removed = 0;
        for (String rule : rules) {
            String[] r = rule.split("=", 2);
            try {
                removed += removeObjects(study, IMBaseFieldManager.DEFAULTFIELDMANAGER.getColumn(r.length == 2 ? r[0] : ""), r[r.length - 1]);
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        return removed > 0;
    }

    public static Boolean rmiDeleteReports(IMSession session, String study, String reason, String user)
            throws IMException {
        return update("delete from " + REPORTS + " where SRCSTUDY=?", study) > 0;
    }

    public static int removeObjects(String study, String column, String value) throws IMException {
        List<String> files = query("select FNAM from " + OBJECTS + " where STYIUID=? and " + column + "=?",
                study, value);
        for (String f : files) {
            RepositoryHandler.removeResource(RepositoryHandler.DATA, study + "/" + f);
            RepositoryHandler.removeResource(RepositoryHandler.DATA, study + "/" + f + ".desc");
            File[] images = new File(RepositoryHandler.getLocation(RepositoryHandler.CACHE, study))
                    .listFiles((dir, name) -> name.startsWith(f + "_"));
            for (int i = 0; images != null && i < images.length; i++) {
                images[i].delete();
            }
            update("delete from " + OBJECTS + " where STYIUID=? and FNAM=?", study, f);
        }
        return files.size();
    }

    private static boolean removeAll(String study) throws IMException {
        update("delete from " + REPORTS + " where SRCSTUDY=?", study);
        update("delete from " + OBJECTS + " where STYIUID=?", study);
        update("delete from " + STUDIES + " where STYIUID=?", study);
        for (int repository : new int[] { RepositoryHandler.DATA, RepositoryHandler.CACHE, RepositoryHandler.PROCESSED }) {
            RepositoryHandler.removeResource(repository, study);
        }
        return true;
    }

    private static boolean hasStudy(String study) throws IMException {
        return !query("select STYIUID from " + STUDIES + " where STYIUID=?", study).isEmpty();
    }

    private static List<String> query(String sql, String... values) throws IMException {
        List<String> result = new ArrayList<>();
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
            for (ResultSet rs = bind(ps, values).executeQuery(); rs.next();) {
                result.add(rs.getString(1));
            }
        } catch (SQLException e) {
            throw new IMException(e);
        }
        return result;
    }

    private static int update(String sql, String... values) throws IMException {
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
            return bind(ps, values).executeUpdate();
        } catch (SQLException e) {
            throw new IMException(e);
        }
    }

    private static PreparedStatement bind(PreparedStatement ps, String... values) throws SQLException {
        for (int i = 0; i < values.length; i++) {
            ps.setString(i + 1, values[i]);
        }
        return ps;
    }
}
