// Stand-in of the platform for running this project.
package kd.bos.context;

/** The current user and org: one per JVM, set by whoever runs the program. */
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    private long userId = 1L;
    private String userName = "user";
    private long orgId;

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public void setUserId(String userId) {
        this.userId = Long.parseLong(userId);
    }

    public void setCurrUserId(long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
