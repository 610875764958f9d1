// Stand-in for the host platform: numbers new bills in sequence.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, Integer> SEQUENCES = new HashMap<>();

    /**
     * The bill and orgId are ignored here. Each entity gets one in-process counter that starts at
     * 1 and is lost on restart, whereas the platform numbers bills by the entity's configured
     * coding rule.
     */
    public static synchronized String getNumber(String entityName, DynamicObject bill, String orgId) {
        int seq = SEQUENCES.merge(entityName, 1, Integer::sum);
        return entityName.toUpperCase() + "-" + String.format("%05d", seq);
    }
}
