// Stand-in for the archive task daemon's context of a running task (mellevex.taskd.IMScriptContext):
// records the child tasks the task creates; the daemon queues them after the run.
package mellevex.taskd;

import java.util.ArrayList;
import java.util.List;

public class IMScriptContext {
    private final List<String> childTasks = new ArrayList<>();

    /** A child task of the given type; kind says how command is run (e.g. "class": a task class and its arguments). */
    public void createChildTask(String type, String command, String kind) {
        childTasks.add(type + " (" + kind + "): " + command);
    }

    public List<String> getChildTasks() {
        return childTasks;
    }
}
