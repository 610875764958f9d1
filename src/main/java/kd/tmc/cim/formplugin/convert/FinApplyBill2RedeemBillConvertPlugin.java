/*
 * Completes each redeem bill pushed from a redemption application. It loads the application and
 * its linked subscription, then works out the remaining copies or amount, the realized revenue,
 * the receiving account, the last redeem date and the redemption count. The renewal amount is
 * computed last because it reads the realrevenue value set in the earlier steps. Each target bill
 * triggers one application load and one query for the latest redeem bill.
 */
package kd.tmc.cim.formplugin.convert;

import java.math.BigDecimal;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 赎回下推赎回单
 */
public class FinApplyBill2RedeemBillConvertPlugin  extends AbstractConvertPlugIn {
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        // Adds the source id to the fields queried from the source bills.
        e.addSrcField("id");
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        String descEntity = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(descEntity);
        for(ExtendedDataEntity dataEntity : billDataEntitys) {
            DynamicObject redeemBill = dataEntity.getDataEntity();
            // sourcebillid holds the application id, and the full application record is loaded for
            // each target bill.
            Long srcId = (Long) redeemBill.get("sourcebillid");
            DynamicObject finApply = TmcDataServiceHelper.loadSingle(srcId, getSrcMainType().getName());
            DynamicObject finSubscribe = finApply.getDynamicObject("finsubscribe");
            redeemBill.set("finbillno", finSubscribe);
            String redeemWay = finApply.getString("redeemway");
            // Copies redemption: the remaining copies are the subscription's surplus minus the
            // requested copies, e.g. 100 - 30 = 70. The revenue is amount - iopv × copies, e.g.
            // 1050 - 10 × 100 = 50. A missing iopv counts as zero, so the whole amount is then
            // treated as revenue.
            if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {//按份赎回
                BigDecimal copies = finApply.getBigDecimal("redemptioncopies");
                BigDecimal surplusCopies = finSubscribe.getBigDecimal("surpluscopies");
                redeemBill.set("surpluscopies", surplusCopies.subtract(copies));
                BigDecimal srcIopv = Optional.ofNullable(finSubscribe.getBigDecimal("iopv")).orElse(BigDecimal.ZERO);
                BigDecimal revenueAmt = redeemBill.getBigDecimal("amount")
                        .subtract(srcIopv.multiply(redeemBill.getBigDecimal("copies")));
                redeemBill.set("realrevenue", revenueAmt);
            } else {//按金额赎回
                // Amount redemption: the remaining amount is the subscription's surplusamount
                // minus the requested amount, e.g. 5000 - 2000 = 3000.
                BigDecimal amount = finApply.getBigDecimal("redemptionamount");
                BigDecimal surplusAmount = finSubscribe.getBigDecimal("surplusamount");
                redeemBill.set("surplusamount", surplusAmount.subtract(amount));
            }
            // 回款账户
            DynamicObject settleAccount = finSubscribe.getDynamicObject("settleaccount");
            // Without a settlement account, both the account number text and the F7 reference come
            // from the subscription's finance account fields.
            if (EmptyUtil.isEmpty(settleAccount)) {
                //未录入回款信息取银行账户信息作为回款账户
                redeemBill.set("recaccount", finSubscribe.getString("finaccount"));
                redeemBill.set("recaccountf7", finSubscribe.getDynamicObject("finaccountf7"));
            } else {
                // The account number is read through the settleaccount reference path.
                redeemBill.set("recaccount", finSubscribe.getString("settleaccount.bankaccountnumber"));
                redeemBill.set("recaccountf7", finSubscribe.getDynamicObject("settleaccount"));
            }

            //按金额赎回且预计收益不为零时，关联赎回收益
            if (RedeemWayEnum.isAmountRedeem(redeemWay) && finApply.getBigDecimal("planamount").compareTo(BigDecimal.ZERO) != 0) {
                redeemBill.set("isrevenue", true);
                redeemBill.set("ispushrev", true);
                redeemBill.set("realrevenue", finApply.get("planamount"));
            }
            //获取该理财认购单上次赎回日期
            QFilter qFilter = new QFilter("finbillno", "=", finSubscribe.getPkValue());
            DynamicObjectCollection lastRedeem =
                    QueryServiceHelper.query(CimEntityEnum.cim_redeem.getValue(), "redeemdate,count",
                            qFilter.toArray(), "createtime desc", 1);
            // The first redemption gets count 1. A later one continues from the latest, e.g. a
            // previous count of 2 gives 3.
            redeemBill.set("count", 1);
            if (!lastRedeem.isEmpty()) {
                redeemBill.set("lastredeemdate", lastRedeem.get(0).getDate("redeemdate"));
                redeemBill.set("count", lastRedeem.get(0).getInt("count") + 1);
            }
            // Must stay after every realrevenue assignment above.
            setRenewalAmount(redeemBill, finSubscribe);
        }
    }

    /**
     * 赎回时点计算续期金额
     * @param redeemBill 赎回单
     * @param finSubscribe 理财认购单
     */
    private void setRenewalAmount(DynamicObject redeemBill, DynamicObject finSubscribe) {
        // The renewal amount is zero unless isrenewal is set. Otherwise it is the subscription
        // amount, plus realrevenue when principal and revenue roll over together, e.g. 10000 + 150
        // = 10150.
        boolean isRenewal = redeemBill.getBoolean("isrenewal");
        BigDecimal renewalAmount = BigDecimal.ZERO;
        if (isRenewal) {
            boolean isRollCapital = redeemBill.getBoolean("isrollcapital");
            renewalAmount = finSubscribe.getBigDecimal("amount");
            if (isRollCapital) {
                // 本金利息一起续投
                BigDecimal realRevenue = redeemBill.getBigDecimal("realrevenue");
                renewalAmount = renewalAmount.add(realRevenue);
            }
        }
        redeemBill.set("renewalamount", renewalAmount);
    }
}
