/*
 * Fills revenue bills created by automatic revenue generation from their source deposit bills
 * (cim_deposit). Every deposit named by a non-empty sourcebillid is loaded in one call and matched
 * to its bill by id. Each bill's interest rows and amounts are then recomputed up to the planned
 * revenue date taken from that source's options. The actual rate is derived last, from the rows
 * just written.
 */
package kd.tmc.cim.formplugin.convert.revenueconvert;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.tmc.cim.common.bean.RevenueConvertParam;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 自动收益过来的收益单
 */
public class FromAutoRevenueConvert extends AbstractRevenueConvert{

    @Override
    public void convert(List<DynamicObject> revenues, RevenueConvertParam convertParam) {
        // Bills with an empty sourcebillid are left out, so no deposit is requested for them.
        List<Long> depositIds = revenues.stream()
                .filter(d -> EmptyUtil.isNoEmpty(d.getLong("sourcebillid")))
                .map(d -> d.getLong("sourcebillid"))
                .collect(Collectors.toList());
        // With no source ids at all there is nothing to load, and every bill is left unchanged.
        if(EmptyUtil.isEmpty(depositIds)) {
            return;
        }

        DynamicObject[] deposits = TmcDataServiceHelper.load(depositIds.toArray(), EntityMetadataCache.getDataEntityType("cim_deposit"));
        // Deposits are indexed by id so each bill's deposit is found without searching the array.
        Map<Long, DynamicObject> depositMap = Arrays.stream(deposits).collect(Collectors.toMap(d -> d.getLong("id"), d -> d));

        // The options are stored per source bill id and come from the caller's conversion
        // parameters.
        Map<Long, RevenueConvertParam.SourceParam> sourceParamMap = convertParam.getSourceParamMap();

        for(DynamicObject revenue : revenues){
            long sourceBillId = revenue.getLong("sourcebillid");
            // The same empty-id rule as the filter above, so only bills whose deposit was loaded
            // are filled.
            if(EmptyUtil.isEmpty(sourceBillId)) {
                continue;
            }
            DynamicObject depositBill = depositMap.get(sourceBillId);

            // Each bill gets the option map of its own source deposit, which supplies the planned
            // date.
            dealByAutoRevenue(revenue, depositBill, sourceParamMap.get(sourceBillId).getOption());

            // The rate is computed only after the fill, because it reads the entrys rows and
            // actpreinstamt set there.
            calcRealRate(revenue);
        }
    }

    /**
     * @Description 按计划收益日计算利息并填充收益单
     * @param revenue 收益单
     * @param depositBill 存单
     * @param opMap 操作参数
     */
    private void dealByAutoRevenue(DynamicObject revenue, DynamicObject depositBill, Map<String, String> opMap) {
        // The planned revenue date is read in yyyy-MM-dd form and becomes both the bizdate and the
        // end of the interest period.
        Date planRevDate = DateUtils.stringToDate(opMap.get("bizdate"), "yyyy-MM-dd");
        revenue.set("bizdate", planRevDate);
        revenue.set("revenuesort", RevenueSortEnum.revenue.getValue());

        DynamicObjectCollection revenueEntry = revenue.getDynamicObjectCollection("entrys");
        // Existing rows are cleared first, so a recalculation replaces them instead of adding to
        // them.
        revenueEntry.clear();
        // Interest runs from the deposit's own start date up to the planned revenue date.
        IntBillInfo intBillInfo = DepositHelper.calcDepositBillInt(depositBill
                , DepositHelper.getIntCalcStartDate(depositBill)
                , planRevDate);
        // When no interest details come back, the bill is left with no rows and its period and
        // amount fields are not set here.
        if(EmptyUtil.isEmpty(intBillInfo) || EmptyUtil.isEmpty(intBillInfo.getDetails())){
            return;
        }

        List<IntBillDetailInfo> details = intBillInfo.getDetails();
        // Each interest detail becomes one row, holding its dates, days, principal, rate, basis
        // days and amount.
        for(IntBillDetailInfo detail : details){
            DynamicObject revenueRow = revenueEntry.addNew();
            revenueRow.set("inststartdate", detail.getBeginDate());
            revenueRow.set("instenddate", detail.getEndDate());
            revenueRow.set("instdays", detail.getDays());
            revenueRow.set("instprincipalamt", detail.getPrinciple());
            revenueRow.set("rate", detail.getRate());
            revenueRow.set("ratetrandays", detail.getBasisDay());
            revenueRow.set("instamt", detail.getAmount());
        }
        // The bill's period spans from the first detail's begin date to the last detail's end
        // date.
        revenue.set("prestartdate", details.get(0).getBeginDate());
        revenue.set("prestenddate", details.get(details.size() - 1).getEndDate());

        BigDecimal planAmt = intBillInfo.getAmount();
        // The predicted and actual interest amounts both start as the computed total.
        revenue.set("predictpreinstamt", planAmt);
        revenue.set("actpreinstamt", planAmt);
    }


}
