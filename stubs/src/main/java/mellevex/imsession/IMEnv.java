// Stand-in for the archive platform's environment (mellevex.imsession.IMEnv): settings and the
// database connection (MariaDB, DB_URL / DB_USER / DB_PASSWORD).
package mellevex.imsession;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class IMEnv extends IMEnvBase {
    private static Connection connection;

    public static synchronized Connection getDB() throws SQLException {
        if (connection == null || !connection.isValid(2)) {
            connection = DriverManager.getConnection(getEnv("DB_URL"), getEnv("DB_USER"), getEnv("DB_PASSWORD"));
        }
        return connection;
    }
}
