// Stand-in for the host platform: base of the conversion plug-ins; the host sets the rule's types and option.
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

public abstract class AbstractConvertPlugIn {

    private OperateOption option;

    private DynamicObjectType srcMainType;

    private DynamicObjectType tgtMainType;

    public void initialize(OperateOption option, DynamicObjectType srcMainType, DynamicObjectType tgtMainType) {
        this.option = option;
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
    }

    public OperateOption getOption() {
        return option;
    }

    public DynamicObjectType getSrcMainType() {
        return srcMainType;
    }

    public DynamicObjectType getTgtMainType() {
        return tgtMainType;
    }

    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }

    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
