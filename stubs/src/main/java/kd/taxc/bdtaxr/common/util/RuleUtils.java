// Replacement of the tax module's helpers for running this project.
package kd.taxc.bdtaxr.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.service.OrgData;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;

/**
 * Rules from the rule type's entity (apportion rules: tcvat_rule_apportion). A rule row has org (empty for a rule
 * shared by every org), taxpayertype and rulepurpose (empty for any), enable (empty or true/"1" for enabled), and
 * its own fields (wfhfzclx, isfromdraft1, isfromdraft11, isfromdraft12, ...).
 */
public final class RuleUtils {
    private RuleUtils() {
    }

    /** The org's own rules first, then the shared ones, keyed by the rule type. */
    public static Map<RuleTypeEnum, List<DynamicObject>> getSharingAndOrgRules(Long orgId, RuleTypeEnum type, String taxpayerType, String purpose) {
        List<DynamicObject> own = new ArrayList<>();
        List<DynamicObject> shared = new ArrayList<>();
        for (DynamicObject rule : OrgData.rows(type.getEntity())) {
            Long org = OrgData.id(rule.get("org"));
            if (fits(rule.get("taxpayertype"), taxpayerType) && fits(rule.get("rulepurpose"), purpose)
                    && (EmptyCheckUtils.isEmpty(rule.get("enable")) || OrgData.truthy(rule.get("enable")))) {
                if (org == null || org == 0L) {
                    shared.add(rule);
                } else if (org.equals(orgId)) {
                    own.add(rule);
                }
            }
        }
        own.addAll(shared);
        Map<RuleTypeEnum, List<DynamicObject>> result = new HashMap<>();
        result.put(type, own);
        return result;
    }

    private static boolean fits(Object value, String wanted) {
        return EmptyCheckUtils.isEmpty(value) || wanted == null || wanted.equals(value.toString());
    }
}
