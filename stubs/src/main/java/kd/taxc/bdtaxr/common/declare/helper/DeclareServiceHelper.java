// Replacement of the tax module's helpers for running this project.
package kd.taxc.bdtaxr.common.declare.helper;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.host.service.CodeRuleService;

public final class DeclareServiceHelper {
    private DeclareServiceHelper() {
    }

    /** A new number per entity and org: "SBB", the org id, today as yyyyMMdd and a four-digit sequence. */
    public static String generateSBBNo(String entityNumber, String orgId) {
        String prefix = "SBB" + orgId + new SimpleDateFormat("yyyyMMdd").format(new Date());
        return CodeRuleService.next(entityNumber + "/" + orgId, prefix, 4);
    }
}
