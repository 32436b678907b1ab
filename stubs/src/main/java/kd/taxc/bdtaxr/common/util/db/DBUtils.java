// Replacement of the tax module's helpers for running this project.
package kd.taxc.bdtaxr.common.util.db;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** The given SQL on the stand-in's H2 database. */
public final class DBUtils {
    private static final DBRoute ROUTE = DBRoute.of("taxc");

    private DBUtils() {
    }

    /** The rows, each a map whose column keys match in any case ("FID" and "fid" alike). */
    public static List<Map<String, Object>> query(String sql, Object... params) {
        return DB.query(ROUTE, sql, params, rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    public static int[] executeBatch(String sql, List<Object[]> params) {
        return DB.executeBatch(ROUTE, sql, params);
    }
}
