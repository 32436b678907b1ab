// Stand-in of the platform for running this project.
package kd.bos.db;

/** A database route; the stand-in has one embedded database for all routes. */
public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
