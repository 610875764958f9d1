/*
 * Runs after conversion to revenue bills and passes all target revenue bills to one
 * IRevenueConvert, chosen by the operate source. The parameters are either deserialized from the
 * JSON in "const_operate_params", or assembled from "const_operate_var" and the first target's
 * source bill id, with every option variable copied into that source's options.
 */
package kd.tmc.cim.formplugin.convert;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.tmc.cim.common.bean.RevenueConvertParam;
import kd.tmc.cim.formplugin.convert.revenueconvert.FromAutoRevenueConvert;
import kd.tmc.cim.formplugin.convert.revenueconvert.FromBatchRevenueConvert;
import kd.tmc.cim.formplugin.convert.revenueconvert.FromDepositRevenueConvert;
import kd.tmc.cim.formplugin.convert.revenueconvert.FromRedepositRevenueConvert;
import kd.tmc.cim.formplugin.convert.revenueconvert.FromReleaseRevenueConvert;
import kd.tmc.cim.formplugin.convert.revenueconvert.IRevenueConvert;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 存款交易单下推收益单，按操作来源选择转换处理
 */
public class DepositDeal2RevenueConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        Map<String,String> opMap = this.getOption().getVariables();
        String entityName = this.getTgtMainType().getName();
        ExtendedDataEntity[] dataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(entityName);
        List<DynamicObject> revenues = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.toList());
        String paramJson = opMap.get("const_operate_params");
        RevenueConvertParam convertParam;
        if (EmptyUtil.isNoEmpty(paramJson)) {
            // The JSON parameters take precedence, and the other option variables are then not
            // copied into a SourceParam.
            convertParam = SerializationUtils.fromJsonString(paramJson, RevenueConvertParam.class);
        } else {
            String operate = opMap.get("const_operate_var");
            // A missing operate becomes "", which ends up in the default branch of the switch
            // below.
            convertParam = new RevenueConvertParam(EmptyUtil.isNoEmpty(operate) ? operate : "");
            // Only the first revenue bill's sourcebillid is read, so in this branch one
            // SourceParam stands for all targets.
            RevenueConvertParam.SourceParam sourceParam =
                    new RevenueConvertParam.SourceParam(revenues.get(0).getLong("sourcebillid"));
            sourceParam.getOption().putAll(opMap);
            convertParam.addParam(sourceParam);
        }
        IRevenueConvert convert;
        switch (convertParam.getOperateSource()) {
            case "fromRelease"://解约
                convert = new FromReleaseRevenueConvert();
                break;
            case "fromRedeposit":
                convert = new FromRedepositRevenueConvert();
                break;
            case "fromBatch":
                convert = new FromBatchRevenueConvert();
                break;
            case "fromAutoRevenue":
                convert = new FromAutoRevenueConvert();
                break;
            // Any unlisted source, including "", such as a plain deposit push, uses
            // FromDepositRevenueConvert.
            default:
                convert = new FromDepositRevenueConvert();
        }
        // The list holds the target data entities themselves, so the converter works directly on
        // the bills being created.
        convert.convert(revenues, convertParam);
    }
}
