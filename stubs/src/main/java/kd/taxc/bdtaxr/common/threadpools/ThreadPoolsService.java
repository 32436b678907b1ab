// Replacement of the tax module's helpers for running this project.
package kd.taxc.bdtaxr.common.threadpools;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Runs submitted tasks at once, in the caller's thread. */
public final class ThreadPoolsService {
    private static final ThreadPoolsService INSTANCE = new ThreadPoolsService();
    private static final Log LOG = LogFactory.getLog(ThreadPoolsService.class);

    private ThreadPoolsService() {
    }

    public static ThreadPoolsService getInstance() {
        return INSTANCE;
    }

    /** True when the task ran to its end. */
    public boolean submit(Runnable task) {
        try {
            task.run();
            return true;
        } catch (RuntimeException e) {
            LOG.error("task failed", e);
            return false;
        }
    }
}
