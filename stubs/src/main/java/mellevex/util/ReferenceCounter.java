// Stand-in for the archive platform's reference counters (mellevex.util.ReferenceCounter): the
// referrers of a resource (TYPE, e.g. STUDYDIR, STUDYDB, OBJECTFILE, and its ID) are rows of table
// RefCounter; a counter exists while it has referrers.
package mellevex.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

import mellevex.imsession.IMEnv;

public class ReferenceCounter {
    private static final Syslog LOG = new Syslog("ReferenceCounter", 0, null);
    private final String type;
    private final String id;
    private final Vector<String> referrers = new Vector<>();

    public ReferenceCounter(String type, String id) {
        this.type = type;
        this.id = id;
    }

    public boolean load() {
        return load(false);
    }

    /** Reads the counter; false when it does not exist (logged unless quiet) or cannot be read. */
    public boolean load(boolean quiet) {
        referrers.clear();
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
                "select REFERRER from RefCounter where TYPE=? and ID=?")) {
            ps.setString(1, type);
            ps.setString(2, id);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                referrers.add(rs.getString(1));
            }
        } catch (SQLException e) {
            LOG.syslog(3, "Cannot read reference counter " + type + "/" + id + ": " + e);
            return false;
        }
        if (referrers.isEmpty() && !quiet) {
            LOG.syslog(6, "No reference counter " + type + "/" + id);
        }
        return !referrers.isEmpty();
    }

    public Enumeration<String> referrers() {
        return referrers.elements();
    }
}
