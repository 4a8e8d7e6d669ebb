// Stand-in for the archive platform's script helpers (mellevex.util.JSHelper): button markup with its
// label from mellevex/util/buttons.properties on the class path.
package mellevex.util;

import java.io.InputStream;
import java.util.Properties;

public class JSHelper {
    private static final Properties LABELS = new Properties();

    static {
        try (InputStream in = JSHelper.class.getResourceAsStream("buttons.properties")) {
            LABELS.load(in);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The button for the label of key (of nullKey when key has none); disabled greys it out. */
    public static String getJsLocalizedButton(String key, String nullKey, boolean disabled) {
        String label = LABELS.getProperty(key, LABELS.getProperty(nullKey, key));
        return "<span class=\"button" + (disabled ? " disabled" : "") + "\" id=\"" + key + "\">" + label + "</span>";
    }
}
