// Stand-in for the archive platform's warehouse command queue (mellevex.wormhole.queue): the command
// to clean a study up on all warehouse targets is recorded as a row of table WormholeQueue.
package mellevex.wormhole.queue;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import mellevex.imsession.IMEnv;

public class CleanupStudyCommand {
    private final String uid;

    public CleanupStudyCommand(String uid) {
        this.uid = uid;
    }

    public void queueForAll() throws SQLException {
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
                "insert into WormholeQueue (COMMAND, STYIUID) values ('CLEANUP_STUDY', ?)")) {
            ps.setString(1, uid);
            ps.executeUpdate();
        }
    }
}
