// Stand-in for the host platform: the mapped targets and the source field properties.
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterFieldMappingEventArgs {

    private final ExtendedDataEntitySet targets;

    private final Map<String, DynamicProperty> fldProperties;

    public AfterFieldMappingEventArgs(ExtendedDataEntitySet targets, Map<String, DynamicProperty> fldProperties) {
        this.targets = targets;
        this.fldProperties = fldProperties;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targets;
    }

    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }
}
