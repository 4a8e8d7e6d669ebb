// Stand-in for the archive platform's command result (mellevex.util.RunCommandResult): exit code and
// the text a process wrote to standard output and standard error.
package mellevex.util;

public class RunCommandResult {
    private final int exitCode;
    private final String output;
    private final String error;

    public RunCommandResult(int exitCode, String output, String error) {
        this.exitCode = exitCode;
        this.output = output;
        this.error = error;
    }

    public int getExitCode() {
        return exitCode;
    }

    public String getOutput() {
        return output;
    }

    public String getError() {
        return error;
    }
}
