// Stand-in for the archive platform's device configuration entry (mellevex.dotcom.DotcomDevice).
package mellevex.dotcom;

import mellevex.imsession.IMEnv;

public class DotcomDevice {
    private final String name;

    public DotcomDevice(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** True when this device keeps no object table (setting SELF_NoObjectTable=yes). */
    public boolean isNoObjectTable() {
        return "yes".equals(IMEnv.getConfigProperty(IMEnv.SELF_REC, "NoObjectTable", "no"));
    }
}
