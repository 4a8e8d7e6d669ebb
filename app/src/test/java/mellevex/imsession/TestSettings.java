// Test-only: changes a setting loaded from epv.properties (the process environment still wins).
package mellevex.imsession;

public class TestSettings {
    /** Sets the setting and returns its former value; null removes it. */
    public static String set(String name, String value) {
        String old = IMEnvBase.SETTINGS.getProperty(name);
        if (value == null) {
            IMEnvBase.SETTINGS.remove(name);
        } else {
            IMEnvBase.SETTINGS.setProperty(name, value);
        }
        return old;
    }
}
