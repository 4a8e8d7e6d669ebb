// Stand-in for the archive platform's option parser (mellevex.util.GetOpt): options as in spec
// ("t:e:i:x": a letter followed by ':' takes a value, as "-t VALUE" or "-tVALUE"); parsing stops at the
// first argument that is not an option or after "--".
package mellevex.util;

public class GetOpt {
    private final String[] args;
    private final String spec;
    private int index;
    private String argument;
    private int error;

    public GetOpt(String[] args, String spec) {
        this.args = args;
        this.spec = spec;
    }

    /** The next option letter, "?" for an unknown option or a missing value, null at the end. */
    public String getNextOption() {
        argument = null;
        if (index >= args.length || args[index].length() < 2 || args[index].charAt(0) != '-') {
            return null;
        }
        String arg = args[index++];
        if (arg.equals("--")) {
            return null;
        }
        String opt = arg.substring(1, 2);
        int at = spec.indexOf(opt);
        boolean takesValue = at + 1 < spec.length() && spec.charAt(at + 1) == ':';
        if (at < 0 || opt.equals(":") || !takesValue && arg.length() > 2) {
            error++;
            return "?";
        }
        if (takesValue) {
            if (arg.length() > 2) {
                argument = arg.substring(2);
            } else if (index < args.length) {
                argument = args[index++];
            } else {
                error++;
                return "?";
            }
        }
        return opt;
    }

    /** The value of the option last returned. */
    public String getArgument() {
        return argument;
    }

    /** The number of bad options met so far. */
    public int getError() {
        return error;
    }
}
