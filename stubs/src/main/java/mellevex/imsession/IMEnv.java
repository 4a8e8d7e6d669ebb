// Stand-in for the archive platform's environment (mellevex.imsession.IMEnv): settings and the
// database connection (MariaDB, DB_URL / DB_USER / DB_PASSWORD).
package mellevex.imsession;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class IMEnv extends IMEnvBase {
    /** The configuration record of this archive device; its properties are the settings SELF_<key>. */
    public static final String SELF_REC = "SELF";

    private static Connection connection;

    public static String getConfigProperty(String record, String key, String defaultValue) {
        String value = getEnv(record + "_" + key);
        return value != null ? value : defaultValue;
    }

    public static synchronized Connection getDB() throws SQLException {
        if (connection == null || !connection.isValid(2)) {
            connection = DriverManager.getConnection(getEnv("DB_URL"), getEnv("DB_USER"), getEnv("DB_PASSWORD"));
        }
        return connection;
    }
}
