// Stand-in for the archive platform's user preferences (mellevex.util.UserPreferences): the KEY=value
// lines of the user's file Preferences (see UserDir) over the platform defaults in UserPreferences.properties.
package mellevex.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import mellevex.users.UserFile;
import mellevex.users.UserDir;

public class UserPreferences {
    private final String user;
    private final Properties prefs = new Properties();

    public UserPreferences(String user) {
        this.user = user;
    }

    public void load() {
        prefs.clear();
        try (InputStream in = UserPreferences.class.getResourceAsStream("UserPreferences.properties")) {
            prefs.load(in);
        } catch (IOException e) {
            Helper.ERRORLOG(e.getMessage());
        }
        UserFile f = new UserDir(user).getUserFile("Preferences");
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f.toFile())) {
                prefs.load(in);
            } catch (IOException e) {
                Helper.ERRORLOG(e.getMessage());
            }
        }
    }

    public String getPreference(String key) {
        return prefs.getProperty(key);
    }
}
