// Stand-in for the archive platform's table query (mellevex.tables.TableDescriptor): the parameters
// and the field manager that names the table and its columns.
package mellevex.tables;

import mellevex.imtables.IMBaseFieldManager;

public class TableDescriptor {
    TableParams params = new TableParams();
    IMBaseFieldManager fieldManager = IMBaseFieldManager.DEFAULTFIELDMANAGER;

    public void setTableParams(TableParams params) {
        this.params = params;
    }

    public void setFieldManager(IMBaseFieldManager fieldManager) {
        this.fieldManager = fieldManager;
    }
}
