// Stand-in for the archive platform's user file (mellevex.users.UserFile): a file or folder inside a user's folder.
package mellevex.users;

import java.io.File;

public class UserFile {
    private final File file;

    UserFile(File file) {
        this.file = file;
    }

    /** The named child; a name that would leave the folder is kept to its last part. */
    public UserFile resolve(String name) {
        return new UserFile(new File(file, new File(name).getName()));
    }

    public boolean exists() {
        return file.exists();
    }

    public File toFile() {
        return file;
    }
}
