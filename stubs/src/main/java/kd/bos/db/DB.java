// Stand-in of the platform for running this project.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import kd.bos.host.data.Mirror;
import kd.bos.host.data.Store;

/** SQL as given, on the embedded H2 database. */
public final class DB {
    private DB() {
    }

    private interface Work<T> {
        T run(PreparedStatement ps) throws Exception;
    }

    private static <T> T run(String sql, Object[] params, boolean changes, Work<T> work) {
        synchronized (Mirror.class) {
            try (PreparedStatement ps = Mirror.connection().prepareStatement(sql)) {
                for (int i = 0; params != null && i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                return work.run(ps);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(sql, e);
            } finally {
                if (changes) {
                    Mirror.sqlRan();
                }
            }
        }
    }

    /**
     * The route argument is ignored: every route reaches the one embedded H2 database, whereas the
     * platform picks the database by route.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, params, false, ps -> {
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return run(sql, null, true, ps -> {
            for (Object[] p : params) {
                for (int i = 0; i < p.length; i++) {
                    ps.setObject(i + 1, p[i]);
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        });
    }

    public static long genLongId(String table) {
        return Store.newId();
    }
}
