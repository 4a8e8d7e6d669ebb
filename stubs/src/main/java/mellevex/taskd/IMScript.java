// Stand-in for the archive task daemon's plug-in base (mellevex.taskd.IMScript): the daemon creates a
// task by class name and calls these methods on it (see TaskRunner).
package mellevex.taskd;

import java.util.List;
import java.util.Properties;

import mellevex.util.DrWatson;

public abstract class IMScript {
    /** Reads the task's arguments into p; false rejects the task. */
    protected abstract boolean parseArguments(String[] args, Properties p);

    /** Runs the task; 0 when done, a positive code to be retried, a negative one when it fails for good. */
    protected abstract int runCommand(Properties p, int nRetryCount, IMScriptContext parentContext);

    protected abstract String toPrintString(Properties p);

    /** The message to report for this run's return code, or null. */
    protected abstract DrWatson getWatsonMessage(Properties p, int nRetryCount, int nReturnCode);

    protected abstract String getDisplayName(Properties p);

    protected abstract List<String> getResources(Properties p);

    /** A property of the task: by default the parsed argument of that name. */
    protected String getProperty(String key, Properties p) {
        return p.getProperty(key);
    }
}
