// Stand-in for the archive platform's table query parameters (mellevex.tables.TableParams): fields,
// filters (field -> IMFilterStringPart filter), sort ("a_FIELD" / "d_FIELD"), page size (-1: all rows).
package mellevex.tables;

import java.util.Properties;

public class TableParams {
    String[] fields = new String[0];
    Properties filters = new Properties();
    String[] sort = new String[0];
    int pageSize = -1;

    public void setDefaultFields(String[] fields) {
        this.fields = fields;
    }

    public void setFilters(Properties filters) {
        this.filters = filters;
    }

    public void setDefaultSort(String[] sort) {
        this.sort = sort;
    }

    public void setDefaultPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
