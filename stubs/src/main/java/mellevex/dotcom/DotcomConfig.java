// Stand-in for the archive platform's device configuration (mellevex.dotcom.DotcomConfig), read
// from the settings: SELF_DEVICE (this device's name), DOTCOM_PARENT_DB_ONLY, DOTCOM_VERSION8.
package mellevex.dotcom;

import mellevex.imsession.IMEnvBase;

public class DotcomConfig {
    private static final DotcomConfig CONFIG = new DotcomConfig();

    public static DotcomConfig getConfig() {
        return CONFIG;
    }

    /** This device, or null when the configuration names none. */
    public static DotcomDevice selfDevice() {
        String name = IMEnvBase.getEnv("SELF_DEVICE");
        return name == null || name.isEmpty() ? null : new DotcomDevice(name);
    }

    public static boolean isParentDbOnly() {
        return "yes".equals(IMEnvBase.getEnv("DOTCOM_PARENT_DB_ONLY"));
    }

    public boolean hasVersion8() {
        return "yes".equals(IMEnvBase.getEnv("DOTCOM_VERSION8"));
    }
}
