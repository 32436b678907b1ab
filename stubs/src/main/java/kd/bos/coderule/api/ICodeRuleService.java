// Stand-in of the platform for running this project.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    /** The next number of the entity's own sequence. */
    String getNumber(String entityNumber, DynamicObject dataEntity, String orgId);
}
