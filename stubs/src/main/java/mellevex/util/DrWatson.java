// Stand-in for the archive platform's operator message (mellevex.util.DrWatson): a keyed message that
// the task daemon reports.
package mellevex.util;

public class DrWatson {
    private final String key;
    private final int severity;
    private final int flags;
    private final String text;

    public DrWatson(String key, int severity, int flags, String text) {
        this.key = key;
        this.severity = severity;
        this.flags = flags;
        this.text = text;
    }

    @Override
    public String toString() {
        return key + " [" + severity + "," + flags + "] " + text;
    }
}
