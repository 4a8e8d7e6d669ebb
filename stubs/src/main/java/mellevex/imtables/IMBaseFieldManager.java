// Stand-in for the archive platform's field manager (mellevex.imtables.IMBaseFieldManager): the
// columns of the code's field names; DEFAULTFIELDMANAGER is the object table (setting OBJECTTBL).
package mellevex.imtables;

import java.util.Map;

import mellevex.imsession.IMEnvBase;

public class IMBaseFieldManager {
    public static final IMBaseFieldManager DEFAULTFIELDMANAGER = new IMBaseFieldManager();

    private static final Map<String, String> COLUMNS = Map.of("SYUI", "STYIUID", "SEUI", "SEUI", "SPUI", "SPUI", "FNAM", "FNAM");

    public String getTable() {
        return IMEnvBase.getEnv("OBJECTTBL");
    }

    /** The column of a field; an unknown field is an IllegalArgumentException. */
    public String getColumn(String field) {
        String column = COLUMNS.get(field);
        if (column == null) {
            throw new IllegalArgumentException("Unknown field: " + field);
        }
        return column;
    }
}
