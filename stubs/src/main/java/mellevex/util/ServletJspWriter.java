// Stand-in for the archive platform's JSP writer over a servlet's writer (mellevex.util.ServletJspWriter).
package mellevex.util;

import java.io.PrintWriter;

public class ServletJspWriter extends PrintWriter {
    public ServletJspWriter(PrintWriter out) {
        super(out, true);
    }
}
