// Stand-in for the archive platform's study remover (mellevex.dcprocessing.StudyRemover): acts on the
// study's rows (settings STUDYTBL, OBJECTTBL, REPORTTBL) and files (an object <f> is
// REPOSITORY_DATA/<study>/<f> with <f>.desc, and its images REPOSITORY_CACHE/<study>/<f>_*). A study
// that has no row is not touched. This archive keeps no folders, so removing a study from a named
// folder fails; the other folder and reason parameters are not used here.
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
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

public class StudyRemover {
    /** Removes the study's rows, reports and files; without forced, a study that has reports is kept. */
    public static boolean removeStudy(IMSession session, String study, String folder, String user, boolean forced)
            throws IMException {
        if (folder != null || !hasStudy(study)
                || !forced && !query("select 1 from " + table("REPORTTBL") + " where SRCSTUDY=?", study).isEmpty()) {
            return false;
        }
        removeAll(study);
        return true;
    }

    /** Marks all the study's objects obsolete (rows and files stay). */
    public static boolean obsoleteStudy(IMSession session, String study, String folder, String user) throws IMException {
        return update("update " + table("OBJECTTBL") + " set OBSOLETE=1 where STYIUID=?", study) > 0;
    }

    /** Removes the images made from the study's objects (REPOSITORY_CACHE, REPOSITORY_PROCESSED). */
    public static boolean invalidate(IMSession session, String study, String folder, String reason, String user)
            throws IMException {
        if (!hasStudy(study)) {
            return false;
        }
        RepositoryHandler.removeResource(RepositoryHandler.CACHE, study);
        RepositoryHandler.removeResource(RepositoryHandler.PROCESSED, study);
        return true;
    }

    /** Removes an order (a study row with ISORDER=1) with its rows and files. */
    public static boolean nukeStudy(IMSession session, String study, String folder, String user, boolean completed)
            throws IMException {
        if (!StudyToolbox.isOrder(study)) {
            return false;
        }
        Helper.DEBUG("StudyRemover", "Removing order " + study + (completed ? " (completed)" : ""));
        removeAll(study);
        return true;
    }

    /** Removes the named objects' rows and files, or with obsolete marks them obsolete; each must exist. */
    public static boolean removeFiles(IMSession session, String study, String folder, String user, List<String> files,
            boolean obsolete) throws IMException {
        for (String f : files) {
            if (query("select FNAM from " + table("OBJECTTBL") + " where STYIUID=? and FNAM=?", study, f).isEmpty()) {
                return false;
            }
        }
        for (String f : files) {
            if (obsolete) {
                update("update " + table("OBJECTTBL") + " set OBSOLETE=1 where STYIUID=? and FNAM=?", study, f);
            } else {
                removeObjects(study, "FNAM", f);
            }
        }
        return true;
    }

    /** Removes the objects that match any rule FIELD=value (fields SEUI, SPUI, FNAM); false when none. */
    public static boolean partialDelete(IMSession session, String study, String user, List<String> rules)
            throws IMException {
        List<String[]> parsed = new ArrayList<>();
        for (String rule : rules) {
            int eq = rule.indexOf('=');
            try {
                parsed.add(new String[] { IMBaseFieldManager.DEFAULTFIELDMANAGER.getColumn(rule.substring(0, Math.max(eq, 0))),
                        rule.substring(eq + 1) });
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        int removed = 0;
        for (String[] r : parsed) {
            removed += removeObjects(study, r[0], r[1]);
        }
        return removed > 0;
    }

    /** Deletes the study's reports; FALSE when it had none. */
    public static Boolean rmiDeleteReports(IMSession session, String study, String reason, String user)
            throws IMException {
        Helper.DEBUG("StudyRemover", "Deleting reports of " + study + ": " + reason);
        return update("delete from " + table("REPORTTBL") + " where SRCSTUDY=?", study) > 0;
    }

    /** Removes the study's objects whose column equals value, rows and files; returns their number. */
    public static int removeObjects(String study, String column, String value) throws IMException {
        List<String> files = query("select FNAM from " + table("OBJECTTBL") + " where STYIUID=? and " + column + "=?",
                study, value);
        for (String f : files) {
            RepositoryHandler.removeResource(RepositoryHandler.DATA, study + "/" + f);
            RepositoryHandler.removeResource(RepositoryHandler.DATA, study + "/" + f + ".desc");
            File[] images = new File(RepositoryHandler.getLocation(RepositoryHandler.CACHE, study))
                    .listFiles((dir, name) -> name.startsWith(f + "_"));
            for (int i = 0; images != null && i < images.length; i++) {
                images[i].delete();
            }
            update("delete from " + table("OBJECTTBL") + " where STYIUID=? and FNAM=?", study, f);
        }
        return files.size();
    }

    private static void removeAll(String study) throws IMException {
        update("delete from " + table("REPORTTBL") + " where SRCSTUDY=?", study);
        update("delete from " + table("OBJECTTBL") + " where STYIUID=?", study);
        update("delete from " + table("STUDYTBL") + " where STYIUID=?", study);
        RepositoryHandler.removeResource(RepositoryHandler.DATA, study);
        RepositoryHandler.removeResource(RepositoryHandler.CACHE, study);
        RepositoryHandler.removeResource(RepositoryHandler.PROCESSED, study);
    }

    private static boolean hasStudy(String study) throws IMException {
        return !query("select STYIUID from " + table("STUDYTBL") + " where STYIUID=?", study).isEmpty();
    }

    private static String table(String setting) {
        return IMEnv.getEnv(setting);
    }

    private static List<String> query(String sql, String... values) throws IMException {
        try (PreparedStatement ps = prepare(sql, values)) {
            List<String> result = new ArrayList<>();
            for (ResultSet rs = ps.executeQuery(); rs.next();) {
                result.add(rs.getString(1));
            }
            return result;
        } catch (SQLException e) {
            throw new IMException(e);
        }
    }

    private static int update(String sql, String... values) throws IMException {
        try (PreparedStatement ps = prepare(sql, values)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IMException(e);
        }
    }

    private static PreparedStatement prepare(String sql, String... values) throws SQLException {
        PreparedStatement ps = IMEnv.getDB().prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            ps.setString(i + 1, values[i]);
        }
        return ps;
    }
}
