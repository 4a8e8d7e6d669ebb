// Stand-in for one entry of an object's DICOM descriptor (mellevex.dcprocessing.DescEntry): the
// attributes of one image as KEY=value lines (see DescFile).
package mellevex.dcprocessing;

import java.util.Properties;

public class DescEntry {
    final Properties values = new Properties();

    public String get(String key) {
        return values.getProperty(key);
    }

    public double getDouble(String key, double defaultValue) {
        String v = get(key);
        return v == null || v.isEmpty() ? defaultValue : Double.parseDouble(v);
    }

    public double getRescaleIntercept() {
        return getDouble("RescaleIntercept", 0.0);
    }

    public double getRescaleSlope() {
        return getDouble("RescaleSlope", 1.0);
    }
}
