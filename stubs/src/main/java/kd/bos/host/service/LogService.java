// Stand-in of the platform for running this project.
package kd.bos.host.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

/** Keeps the operation-log entries of this JVM in order; entries() reads them back. */
public class LogService implements ILogService {
    private static final List<AppLogInfo> ENTRIES = new ArrayList<>();

    @Override
    public void addLog(AppLogInfo info) {
        RequestContext ctx = RequestContext.get();
        info.setUserID(ctx.getCurrUserId());
        info.setOrgID(ctx.getOrgId());
        info.setOpTime(new Date());
        synchronized (ENTRIES) {
            ENTRIES.add(info);
        }
    }

    public static List<AppLogInfo> entries() {
        synchronized (ENTRIES) {
            return new ArrayList<>(ENTRIES);
        }
    }

    public static void clear() {
        synchronized (ENTRIES) {
            ENTRIES.clear();
        }
    }
}
