// Stand-in for the archive platform's syslog writer (mellevex.util.Syslog): writes to standard error.
package mellevex.util;

public class Syslog {
    /** Messages above this level (7 = debug) are dropped; the LOG_LEVEL setting changes it. */
    static int maxLevel = 6;

    static {
        try {
            maxLevel = Integer.parseInt(mellevex.imsession.IMEnvBase.getEnv("LOG_LEVEL"));
        } catch (Throwable th) {
        }
    }

    private final String name;

    public Syslog(String name, int option, String facility) {
        this.name = name;
    }

    public void syslog(int level, String text) {
        log(level, name, text);
    }

    static void log(int level, String tag, String text) {
        if (level <= maxLevel) {
            System.err.println("<" + level + "> " + tag + ": " + text);
        }
    }
}
