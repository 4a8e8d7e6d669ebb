// Stand-in for the archive platform's DICOM helper (mellevex.jsputil.DicomToolbox): the device types
// and the codes that the device table's TYPE column holds for them.
package mellevex.jsputil;

public class DicomToolbox {
    public enum DeviceType {
        REPLICA("R");

        private final String code;

        DeviceType(String code) {
            this.code = code;
        }

        public String getCodeStr() {
            return code;
        }
    }
}
