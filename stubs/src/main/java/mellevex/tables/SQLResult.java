// Stand-in for the archive platform's query result (mellevex.tables.SQLResult): runs the query that a
// TableDescriptor describes and walks its rows.
package mellevex.tables;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imtables.IMBaseFieldManager;

public class SQLResult {
    private final List<Map<String, String>> rows = new ArrayList<>();
    private int row = -1;

    public SQLResult(TableDescriptor tdesc) throws IMException {
        TableParams p = tdesc.params;
        IMBaseFieldManager fm = tdesc.fieldManager;
        StringBuilder sql = new StringBuilder("select ");
        for (int i = 0; i < p.fields.length; i++) {
            sql.append(i > 0 ? ", " : "").append(fm.getColumn(p.fields[i]));
        }
        sql.append(" from ").append(fm.getTable());
        List<String> values = new ArrayList<>();
        String sep = " where ";
        for (String field : p.filters.stringPropertyNames()) {
            String filter = p.filters.getProperty(field);
            sql.append(sep).append(filter.startsWith("==") ? "binary " : "").append(fm.getColumn(field)).append("=?");
            values.add(filter.replaceFirst("^==?", ""));
            sep = " and ";
        }
        sep = " order by ";
        for (String s : p.sort) {
            sql.append(sep).append(fm.getColumn(s.substring(2))).append(s.startsWith("d_") ? " desc" : "");
            sep = ", ";
        }
        if (p.pageSize >= 0) {
            sql.append(" limit ").append(p.pageSize);
        }
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql.toString())) {
            for (int i = 0; i < values.size(); i++) {
                ps.setString(i + 1, values.get(i));
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Map<String, String> r = new HashMap<>();
                for (int i = 0; i < p.fields.length; i++) {
                    r.put(p.fields[i], rs.getString(i + 1));
                }
                rows.add(r);
            }
        } catch (SQLException e) {
            throw new IMException(e);
        }
    }

    public boolean next() {
        return ++row < rows.size();
    }

    public String getValue(String field) {
        return rows.get(row).get(field);
    }
}
