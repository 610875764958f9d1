/*
 * Fills revenue bills pushed from financial subscriptions. It sets the bill status from an option
 * variable and links the source subscription. It then derives the revenue period, starting the day
 * after the last settlement date or on the value date, and ending at today or the earlier expiry
 * date. Finally it lets RevenueCalcHelper.callInt supply the amount, the detail entries and the
 * day count over that period.
 */
package kd.tmc.cim.formplugin.convert;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cim.common.helper.RevenueCalcHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class FinSubscribeBill2RevenueBillConvertPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(FinSubscribeBill2RevenueBillConvertPlugin.class);
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        // The source id must be queried, because it is read back from the convert source row
        // through the "id" field property below.
        e.addSrcField("id");
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        String descEntity = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(descEntity);
        Map<String, String> variables = this.getOption().getVariables();
        String status = variables.get("billstatus");
        logger.info("billstatus = " + status);
        for(ExtendedDataEntity dataEntity : billDataEntitys) {
            DynamicObject revenueBill = dataEntity.getDataEntity();
            // "submit" or "audit" produces a submitted bill. Any other value, including an absent
            // variable, produces a saved one.
            if ("submit".equals(status) || "audit".equals(status)) {
                revenueBill.set("billstatus", BillStatusEnum.SUBMIT.getValue());
            } else {
                revenueBill.set("billstatus", BillStatusEnum.SAVE.getValue());
            }
            // Only the first source row's id is read for each target bill.
            List<DynamicObject> srcRows = (List<DynamicObject>) dataEntity.getValue("ConvertSource");
            DynamicObject srcRow = srcRows.get(0);
            Long srcId = (Long) ((DynamicProperty)e.getFldProperties().get("id")).getValue(srcRow);
            DynamicObject finSubscribe = TmcDataServiceHelper.loadSingle(srcId, getSrcMainType().getName());
            revenueBill.set("finbillno", finSubscribe);
            // 计提期间
            Date endInstDate = finSubscribe.getDate("endinstdate");
            Date revenueStartDate;
            // 无结息日时从起息日开始，否则从结息日的次日开始
            if (EmptyUtil.isEmpty(endInstDate)) {
                revenueStartDate = finSubscribe.getDate("intdate");
            } else {
                revenueStartDate = DateUtils.getNextDay(endInstDate, 1);
            }
            revenueBill.set("revenuestartdate", revenueStartDate);
            // 过期日期提前的情况下，取过期日
            Date endDate = DateUtils.getCurrentDate();
            Date expireDate = finSubscribe.getDate("expiredate");
            if (EmptyUtil.isNoEmpty(expireDate) && endDate.compareTo(expireDate) > 0) {
                endDate = expireDate;
            }
            Date revenueEndDate = DateUtils.getLastDay(endDate, 1);
            revenueBill.set("revenueenddate", revenueEndDate);
            revenueBill.set("expiredate", endDate);
            // The plain day difference is a fallback, replaced below by the summed detail days
            // when details exist.
            if (EmptyUtil.isNoEmpty(revenueStartDate) && EmptyUtil.isNoEmpty(revenueEndDate)) {
                revenueBill.set("revenuedays", DateUtils.getDiffDays(revenueStartDate, revenueEndDate));
            }
            // Interest is computed up to endDate, not revenueEndDate. A null result leaves the
            // amounts as mapped.
            IntBillInfo intBill = RevenueCalcHelper.callInt((Long) finSubscribe.getPkValue(), revenueStartDate, endDate);
            if (intBill != null) {
                revenueBill.set("amount", intBill.getAmount());
                revenueBill.set("revenueamount", intBill.getAmount());
                DynamicObjectCollection entrys = revenueBill.getDynamicObjectCollection("entrys");
                if (EmptyUtil.isNoEmpty(intBill.getDetails())) {
                    RevenueCalcHelper.addDetail(entrys, intBill.getDetails());
                    // Sums the days of the detail rows, e.g. rows of 10 and 20 days give 30.
                    Integer revDays = intBill.getDetails().stream()
                            .map(r -> r.getDays()).reduce(0, Integer::sum);
                    revenueBill.set("revenuedays", revDays);
                }
            }
        }
    }
}
