// Stand-in of the platform for running this project.
package kd.bos.host.data;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The embedded H2 database: the ledger's tables, created empty, and db/schema.sql from the class path. A table whose
 * comment names an entity mirrors its rows (column fid is the id, f&lt;field&gt; a field), so SQL and store agree.
 */
public final class Mirror {
    private static Connection connection;
    private static Map<String, String> tables;

    private Mirror() {
    }

    public static synchronized Connection connection() {
        if (connection == null) {
            try (InputStream in = Mirror.class.getClassLoader().getResourceAsStream("db/schema.sql")) {
                connection = DriverManager.getConnection("jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1", "sa", "");
                String sql = "create table t_gl_voucher (fid bigint primary key, fnumber varchar(80));"
                    + "create table t_gl_voucherentry (fentryid bigint primary key, fid bigint);"
                    + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
                connection.createStatement().execute(sql);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return connection;
    }

    /** Empties the database: its tables are created again, empty, on next use. */
    static synchronized void reset() {
        if (connection != null) {
            try (Connection c = connection) {
                c.createStatement().execute("drop all objects");
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        connection = null;
        tables = null;
    }

    /** Called after SQL that may have changed the tables. */
    public static synchronized void sqlRan() {
        tables = null;
    }

    /** The table that mirrors the entity, or null. */
    public static synchronized String table(String entity) {
        if (tables == null) {
            tables = new HashMap<>();
            for (Map<String, Object> t : select("select table_name n, remarks r from information_schema.tables where remarks <> ''")) {
                tables.put(String.valueOf(t.get("r")).trim(), String.valueOf(t.get("n")).toLowerCase());
            }
        }
        return tables.get(entity);
    }

    private static List<Map<String, Object>> select(String sql) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (ResultSet rs = connection().createStatement().executeQuery(sql)) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
        return rows;
    }

    private static void run(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    static synchronized void write(String entity, Map<String, Object> row) {
        String table = table(entity);
        if (table != null) {
            List<String> cols = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (Map<String, Object> c : select("select column_name c from information_schema.columns where table_name = '"
                    + table.toUpperCase() + "' order by ordinal_position")) {
                cols.add(String.valueOf(c.get("c")));
                values.add(Values.plain(row.get(cols.get(cols.size() - 1).toLowerCase().substring(1))));
            }
            run("merge into " + table + " (" + String.join(",", cols) + ") key (fid) values ("
                + "?,".repeat(cols.size()).replaceAll(",$", ")"), values.toArray());
        }
    }

    static synchronized void delete(String entity, Object id) {
        if (table(entity) != null) {
            run("delete from " + table(entity) + " where fid = ?", id);
        }
    }

    /** Reads the mirrored columns back into the store: rows changed, added or deleted by SQL. */
    static synchronized void refresh(String entity) {
        if (table(entity) == null) {
            return;
        }
        Map<Object, Map<String, Object>> rows = Store.table(entity);
        Map<Object, Map<String, Object>> kept = new LinkedHashMap<>();
        for (Map<String, Object> r : select("select * from " + table(entity))) {
            Object id = Store.key(r.get("fid"));
            Map<String, Object> row = rows.containsKey(id) ? rows.get(id) : new LinkedHashMap<>();
            r.forEach((k, v) -> {
                if (!(row.get(k.substring(1)) instanceof Store.Ref && Values.same(row.get(k.substring(1)), v))) {
                    row.put(k.substring(1), k.equals("fid") ? id : v);
                }
            });
            kept.put(id, row);
        }
        rows.clear();
        rows.putAll(kept);
    }
}
