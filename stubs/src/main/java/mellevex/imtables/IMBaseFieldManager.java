// Stand-in for the archive platform's field manager (mellevex.imtables.IMBaseFieldManager): maps the
// field names the code uses to the columns of a table; DEFAULTFIELDMANAGER is the object table
// (setting OBJECTTBL).
package mellevex.imtables;

import java.util.Map;

import mellevex.imsession.IMEnvBase;

public class IMBaseFieldManager {
    public static final IMBaseFieldManager DEFAULTFIELDMANAGER = new IMBaseFieldManager("OBJECTTBL",
            Map.of("SYUI", "STYIUID", "SEUI", "SEUI", "SPUI", "SPUI", "FNAM", "FNAM"));

    private final String tableSetting;
    private final Map<String, String> columns;

    IMBaseFieldManager(String tableSetting, Map<String, String> columns) {
        this.tableSetting = tableSetting;
        this.columns = columns;
    }

    public String getTable() {
        return IMEnvBase.getEnv(tableSetting);
    }

    /** The column of a field; an unknown field is an IllegalArgumentException. */
    public String getColumn(String field) {
        String column = columns.get(field);
        if (column == null) {
            throw new IllegalArgumentException("Unknown field: " + field);
        }
        return column;
    }
}
