// Stand-in for the archive task daemon's part in running a task plug-in (mellevex.taskd): creates the
// task by class name, hands it its arguments, runs it once and prints what the daemon reads back.
// Usage: TaskRunner [-r retryCount] className [task arguments...]
package mellevex.taskd;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Properties;

public class TaskRunner {
    public static void main(String[] args) throws ReflectiveOperationException {
        int at = args.length > 1 && "-r".equals(args[0]) ? 2 : 0;
        int retry = at == 0 ? 0 : Integer.parseInt(args[1]);
        run(System.out, retry, args[at], Arrays.copyOfRange(args, at + 1, args.length));
    }

    /** Runs the task once as retry number retry; prints and returns its result. */
    public static int run(PrintStream out, int retry, String className, String... args) throws ReflectiveOperationException {
        IMScript task = Class.forName(className).asSubclass(IMScript.class).getDeclaredConstructor().newInstance();
        Properties p = new Properties();
        if (!task.parseArguments(args, p)) {
            throw new IllegalArgumentException(className + " rejects the arguments " + Arrays.toString(args));
        }
        out.println("task: " + task.getDisplayName(p) + " - " + task.toPrintString(p));
        IMScriptContext context = new IMScriptContext();
        int result = task.runCommand(p, retry, context);
        out.println("result: " + result);
        out.println("watson: " + task.getWatsonMessage(p, retry, result));
        for (String child : context.getChildTasks()) {
            out.println("child task: " + child);
        }
        return result;
    }
}
