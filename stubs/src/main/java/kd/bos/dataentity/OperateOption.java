// Stand-in for the host platform: the variables passed to an operation or a conversion.
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption {

    private final Map<String, String> variables = new LinkedHashMap<>();

    public Map<String, String> getVariables() {
        return variables;
    }

    public void setVariableValue(String key, String value) {
        variables.put(key, value);
    }
}
