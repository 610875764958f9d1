/*
 * Fills revenue bills made by batch generation from interest details passed in as JSON within each
 * source's options. No deposit is loaded here: the rows, the revenue date and the actual amount
 * all come from the option map. The actual rate is derived after each fill.
 */
package kd.tmc.cim.formplugin.convert.revenueconvert;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.tmc.cim.common.bean.RevenueConvertParam;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 批量生成收益单过来的收益单
 */
public class FromBatchRevenueConvert extends AbstractRevenueConvert{

    @Override
    public void convert(List<DynamicObject> revenues, RevenueConvertParam convertParam) {
        Map<Long, RevenueConvertParam.SourceParam> sourceParamMap = convertParam.getSourceParamMap();
        for(DynamicObject revenue : revenues){
            long sourceBillId = revenue.getLong("sourcebillid");

            // Every bill is filled, with its options looked up by its sourcebillid and no check
            // for an empty id.
            dealByBatchBill(revenue, sourceParamMap.get(sourceBillId).getOption());

            calcRealRate(revenue);
        }
    }

    /**
     * @Description 按批量传入的利息明细填充收益单
     * @param revenue 收益单
     * @param opMap 操作参数
     */
    private void dealByBatchBill(DynamicObject revenue, Map<String, String> opMap) {
        String tag = opMap.get("intdetail_tag");
        // The intdetail_tag option holds the interest details as JSON and is turned back into an
        // IntBillInfo.
        IntBillInfo intBillInfo = SerializationUtils.fromJsonString(tag, IntBillInfo.class);

        // The date comes from the revenuedate option in yyyy-MM-dd form, not from bizdate.
        revenue.set("bizdate", DateUtils.stringToDate(opMap.get("revenuedate"), "yyyy-MM-dd"));
        DepositHelper.setRevenueEntry(revenue, intBillInfo);

        // Set after the rows are written, so the passed actualinstamt string is the actual
        // interest that is kept.
        revenue.set("actpreinstamt", opMap.get("actualinstamt"));
    }


}
