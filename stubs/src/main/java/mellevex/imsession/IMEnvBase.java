// Stand-in for the archive platform's settings (mellevex.imsession.IMEnvBase): the process
// environment first, then the settings file epv.properties on the class path.
package mellevex.imsession;

import java.io.InputStream;
import java.util.Properties;

public class IMEnvBase {
    static final Properties SETTINGS = new Properties();

    static {
        try (InputStream in = IMEnvBase.class.getResourceAsStream("/epv.properties")) {
            if (in != null) {
                SETTINGS.load(in);
            }
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static String getEnv(String name) {
        String value = System.getenv(name);
        return value != null ? value : SETTINGS.getProperty(name);
    }
}
