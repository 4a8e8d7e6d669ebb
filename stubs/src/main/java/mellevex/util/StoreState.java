// Stand-in for the archive platform's store state of a study (mellevex.util.StoreState): the devices
// that hold the study, each with the device it holds it from (table StoreState; UPSTREAM is null at
// the study's top).
package mellevex.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;

public class StoreState {
    private final String uid;
    private final Map<String, String> upstream = new HashMap<>();

    public StoreState(String uid) {
        this.uid = uid;
    }

    public void load() throws IMException {
        upstream.clear();
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
                "select DEVICE, UPSTREAM from StoreState where STYIUID=?")) {
            ps.setString(1, uid);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                upstream.put(rs.getString(1), rs.getString(2));
            }
        } catch (SQLException e) {
            throw new IMException(e);
        }
    }

    /** The device one step nearer the study's top than device, or null when device is the top or holds no state. */
    public String getNextToStudyTop(DotcomDevice device) {
        return upstream.get(device.getName());
    }
}
