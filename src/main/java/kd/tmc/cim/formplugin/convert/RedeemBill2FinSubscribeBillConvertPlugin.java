/*
 * Fills a new subscription bill pushed from a redeem bill. It loads the source record and sets the
 * new expiry by applying the term to the old expiry date. It copies the renewal amount, or the
 * renewal copies and IOPV, from the latest redeem bill recorded against the source id. The plan
 * amount is computed last from the completed bill.
 */
package kd.tmc.cim.formplugin.convert;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.helper.RedeemBillHelper;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.ModelAgent;

/**
 * 赎回单下推理财认购单
 */
public class RedeemBill2FinSubscribeBillConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        // The source id is added to the query, because it is read from the convert source row
        // below.
        e.addSrcField("id");
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        String descEntity = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(descEntity);
        for (ExtendedDataEntity dataEntity : billDataEntitys) {
            DynamicObject nowFinBill = dataEntity.getDataEntity();
            List<DynamicObject> srcRows = (List<DynamicObject>) dataEntity.getValue("ConvertSource");
            DynamicObject srcRow = srcRows.get(0);
            // Only the first convert source row's id is used.
            Long srcId = (Long) ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcRow);
            DynamicObject finSubscribe = TmcDataServiceHelper.loadSingle(srcId, getSrcMainType().getName());
            Date startDate = finSubscribe.getDate("expiredate");
            String term = finSubscribe.getString("term");
            // 交易期限是近端日期即上一个理财认购单的过期日
            nowFinBill.set("expiredate", TermHelper.getDateByBaseDate4ymd(term, startDate));
            // Fetches the redeem bill whose finbillno equals the source id, taking the newest by
            // createtime.
            QFilter qFilter = new QFilter("finbillno", "=", srcId);
            DynamicObjectCollection lastRedeem = QueryServiceHelper.query(CimEntityEnum.cim_redeem.getValue(),
                    "renewalamount,renewalcopies,renewaliopv,redeemway", qFilter.toArray(), "createtime desc", 1);
            // With no such redeem bill, the amount and copies fields stay as mapped.
            if (!lastRedeem.isEmpty()) {
                // 认购金额
                if (RedeemWayEnum.isAmountRedeem(lastRedeem.get(0).getString("redeemway"))) {
                    BigDecimal renewalAmount = lastRedeem.get(0).getBigDecimal("renewalamount");
                    nowFinBill.set("amount", renewalAmount);
                    nowFinBill.set("surplusamount", renewalAmount);
                } else {
                    // 认购份数
                    BigDecimal renewalCopies = lastRedeem.get(0).getBigDecimal("renewalcopies");
                    nowFinBill.set("buycopies", renewalCopies);
                    nowFinBill.set("surpluscopies", renewalCopies);
                    // 每份IOPV
                    nowFinBill.set("iopv", lastRedeem.get(0).getBigDecimal("renewaliopv"));
                    nowFinBill.set("amount", renewalCopies.multiply(nowFinBill.getBigDecimal("iopv")));
                }
            }
            // Runs last so the plan amount sees the expiry and the amounts set above.
            BigDecimal calPlanAmount = RedeemBillHelper.calPlanAmount(new ModelAgent(nowFinBill));
            nowFinBill.set("planamount", calPlanAmount);

        }
    }
}
