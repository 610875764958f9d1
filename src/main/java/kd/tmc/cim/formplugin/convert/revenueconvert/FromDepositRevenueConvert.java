/*
 * Fills revenue bills created by the collect-interest action on a deposit bill. Every deposit
 * named by a non-empty sourcebillid is loaded in one call and indexed by id. Each bill is then
 * filled through the shared collect-interest logic with its source's options, and its actual rate
 * is derived last.
 */
package kd.tmc.cim.formplugin.convert.revenueconvert;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.tmc.cim.common.bean.RevenueConvertParam;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 存单单据点收息的收益单
 */
public class FromDepositRevenueConvert extends AbstractRevenueConvert {

    @Override
    public void convert(List<DynamicObject> revenues, RevenueConvertParam convertParam) {
        // Only non-empty source ids are collected, so no load is asked for bills without a
        // deposit.
        List<Long> depositIds = revenues.stream().filter(d -> EmptyUtil.isNoEmpty(d.getLong("sourcebillid"))).map(d -> d.getLong("sourcebillid"))
                .collect(Collectors.toList());
        // With no ids there is nothing to load, and every bill is left as it came.
        if(EmptyUtil.isEmpty(depositIds)) {
            return;
        }

        DynamicObject[] deposits = TmcDataServiceHelper.load(depositIds.toArray(), EntityMetadataCache.getDataEntityType("cim_deposit"));
        Map<Long, DynamicObject> depositMap = Arrays.stream(deposits).collect(Collectors.toMap(d -> d.getLong("id"), d -> d));

        Map<Long, RevenueConvertParam.SourceParam> sourceParamMap = convertParam.getSourceParamMap();

        for (DynamicObject revenue : revenues) {
            long sourceBillId = revenue.getLong("sourcebillid");
            // Bills without a source id are skipped, matching the filter used for loading.
            if (EmptyUtil.isEmpty(sourceBillId)) {
                continue;
            }
            DynamicObject depositBill = depositMap.get(sourceBillId);

            RevenueConvertParam.SourceParam sourceParam = sourceParamMap.get(sourceBillId);

            // The shared fill reads this source's options for an initialization flag and a
            // redeposit type.
            dealByClickRevenueButton(revenue, depositBill, sourceParam.getOption());

            // Run after the fill so the rate uses the rows and amount just set.
            calcRealRate(revenue);

        }
    }


}
