// Stand-in for the archive platform's user files (mellevex.users.UserDir): a user's folder
// USERS_HOME/<user> under the settings root USERS_HOME.
package mellevex.users;

import java.io.File;

import mellevex.imsession.IMEnvBase;

public class UserDir {
    private final File dir;

    public UserDir(String username) {
        dir = new File(IMEnvBase.getEnv("USERS_HOME"), String.valueOf(username));
    }

    public UserFile getUserFile(String name) {
        return new UserFile(dir).resolve(name);
    }
}
