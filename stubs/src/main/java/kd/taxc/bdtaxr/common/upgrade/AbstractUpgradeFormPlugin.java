// Replacement of the tax module's helpers for running this project.
package kd.taxc.bdtaxr.common.upgrade;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.service.upgrade.IUpgradeService;

/** Base of an upgrade service: what ran, and how a failure is written up. */
public abstract class AbstractUpgradeFormPlugin implements IUpgradeService {
    protected static final String ERROR_INFO = "数据升级失败。";

    protected String currentData = getClass().getSimpleName() + " " + new Date();

    protected abstract IUpgradeService getService();

    protected abstract Log getLogger();

    protected String getStackTraceMessage(Throwable e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
