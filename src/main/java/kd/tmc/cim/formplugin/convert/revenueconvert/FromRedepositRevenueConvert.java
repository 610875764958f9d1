/*
 * Fills revenue bills for interest redeposited from a deposit bill. Deposits are loaded in one
 * call and indexed by id, then each bill is marked as submitted and as redeposit revenue. The
 * redeposit type and the history flag are set from the options before the shared collect-interest
 * fill runs. A positive actual amount passed in options then overrides the computed one, and the
 * actual rate is derived last.
 */
package kd.tmc.cim.formplugin.convert.revenueconvert;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.tmc.cim.common.bean.RevenueConvertParam;
import kd.tmc.cim.common.enums.ExpireRedepositTypeEnum;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 存单过来的收息转存收益单
 */
public class FromRedepositRevenueConvert extends AbstractRevenueConvert{

    @Override
    public void convert(List<DynamicObject> revenues, RevenueConvertParam convertParam) {
        // Only non-empty source ids are gathered, so the load asks only for deposits that bills
        // point to.
        List<Long> depositIds = revenues.stream()
                .filter(d -> EmptyUtil.isNoEmpty(d.getLong("sourcebillid")))
                .map(d -> d.getLong("sourcebillid"))
                .collect(Collectors.toList());
        // With no ids there is nothing to load, and every bill is left as it came.
        if(EmptyUtil.isEmpty(depositIds)) {
            return;
        }

        DynamicObject[] deposits = TmcDataServiceHelper.load(depositIds.toArray(), EntityMetadataCache.getDataEntityType("cim_deposit"));
        Map<Long, DynamicObject> depositMap = Arrays.stream(deposits).collect(Collectors.toMap(d -> d.getLong("id"), d -> d));

        Map<Long, RevenueConvertParam.SourceParam> sourceParamMap = convertParam.getSourceParamMap();

        for(DynamicObject revenue : revenues){
            long sourceBillId = revenue.getLong("sourcebillid");
            // Bills without a source id are skipped, matching the filter used for loading.
            if(EmptyUtil.isEmpty(sourceBillId)) {
                continue;
            }
            DynamicObject depositBill = depositMap.get(sourceBillId);
            RevenueConvertParam.SourceParam sourceParam = sourceParamMap.get(sourceBillId);

            dealByRedepositBill(revenue, depositBill, sourceParam.getOption());

            // The rate is computed last because it reads rows and an actual amount that may have
            // been overridden in the fill.
            calcRealRate(revenue);
        }

    }

    /**
     * @Description 按收息转存参数填充收益单
     * @param revenue 收益单
     * @param deposit 存单
     * @param opMap 操作参数
     */
    private void dealByRedepositBill(DynamicObject revenue, DynamicObject deposit, Map<String, String> opMap) {
        // The bill is given SUBMIT status directly, rather than keeping the status it came with.
        revenue.set("billstatus", BillStatusEnum.SUBMIT.getValue());
        // This bizdate becomes the end of the interest period in the shared fill, which reads it
        // back from the bill.
        revenue.set("bizdate", DateUtils.stringToDate(opMap.get("bizdate"), "yyyy-MM-dd"));
        revenue.set("revenuesort", RevenueSortEnum.redeposit_revenue.getValue());

        // 收息转存
        String expireRedeposit = opMap.get("expireredeposit");
        // Any value that isPrincipalInt accepts becomes principal-and-interest redeposit, while a
        // missing or other value becomes principal-only redeposit.
        if(EmptyUtil.isNoEmpty(expireRedeposit)
                && ExpireRedepositTypeEnum.isPrincipalInt(expireRedeposit)) {
            revenue.set("expireredeposit", ExpireRedepositTypeEnum.PRINCIPALINTREDEPOSIT.getValue());
        }
        else{
            revenue.set("expireredeposit", ExpireRedepositTypeEnum.PRINCIPALREDEPOSIT.getValue());
        }
        // 收息转存 历史单据调整
        if(EmptyUtil.isNoEmpty(opMap.get("ishistorybuild"))){
            revenue.set("ishistorybuild", Boolean.TRUE);
        }

        // The shared fill reads the same options, so a PRINCIPALINTREDEPOSIT value there also sets
        // the receiving account to the deposit's account.
        dealByClickRevenueButton(revenue, deposit, opMap);

        // 历史单据收息转存 实际收益额赋值
        String actInstAmt = opMap.get("actpreinstamt");
        // Only a positive amount replaces the computed one; for example, "150.00" is kept, while
        // "0" or a negative value leaves the computed amount.
        if(EmptyUtil.isNoEmpty(actInstAmt)
                && new BigDecimal(actInstAmt).compareTo(BigDecimal.ZERO) > 0){
            revenue.set("actpreinstamt", opMap.get("actpreinstamt"));
        }

    }

}
