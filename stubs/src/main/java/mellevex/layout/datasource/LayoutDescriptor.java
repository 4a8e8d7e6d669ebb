// Stand-in for the layout engine's layout definitions (mellevex.layout.datasource.LayoutDescriptor),
// read from layouts.txt on the class path: "layout <type> <single|list>" starts a layout (single: one
// study, named by the path element after the type; list: several); each line after it is one part,
// HTML as is or "macro <Class> [parms]" for a macro of mellevex.layout.macro.button. '#' lines are comments.
package mellevex.layout.datasource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class LayoutDescriptor {
    private static final Map<String, LayoutDescriptor> LAYOUTS = new LinkedHashMap<>();

    static {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                LayoutDescriptor.class.getResourceAsStream("/layouts.txt"), StandardCharsets.UTF_8))) {
            LayoutDescriptor current = null;
            for (String line; (line = in.readLine()) != null;) {
                if (line.startsWith("#")) {
                    continue;
                }
                String[] words = line.trim().split("\\s+");
                if (words[0].equals("layout") && words.length == 3) {
                    current = new LayoutDescriptor(words[1], words[2].equals("single"));
                    LAYOUTS.put(current.type, current);
                } else if (current != null && !line.isBlank()) {
                    current.parts.add(line);
                }
            }
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public final String type;
    public final boolean singleStudy;
    public final Vector<String> parts = new Vector<>();

    private LayoutDescriptor(String type, boolean singleStudy) {
        this.type = type;
        this.singleStudy = singleStudy;
    }

    public static Set<String> getKnownLayoutTypes() {
        return LAYOUTS.keySet();
    }

    public static LayoutDescriptor get(String type) {
        return LAYOUTS.get(type);
    }
}
