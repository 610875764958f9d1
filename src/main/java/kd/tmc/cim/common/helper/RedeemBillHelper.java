/*
 * Computes planned revenue for amount-based redemption, reading inputs either from a form model
 * agent or from a redeem apply object and delegating the interest to RevenueCalcHelper.calcInt
 * through planAmount. Any redemption way other than amount_redeem yields zero, as does any missing
 * input.
 */
package kd.tmc.cim.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.model.interest.IntBillInfo;

/**
 * 理财计划收益
 */
public class RedeemBillHelper {

    /**
     * 方案或认购单的计划收益：按金额赎回时，金额按预期收益率从起息日（无则理财开始日）计到到期日；按份赎回或缺少入参时为零
     */
    public static BigDecimal calPlanAmount(ModelAgent agent) {
        // A null or copies_redeem way gives zero before the other fields are read.
        if (!RedeemWayEnum.isAmountRedeem((String) agent.getValue("redeemway"))) {
            return BigDecimal.ZERO;
        }
        // Accrual starts at the interest date and falls back to the value date when that is empty.
        Date startDate = (Date) agent.getValue("intdate");
        if (startDate == null) {
            startDate = (Date) agent.getValue("valuedate");
        }
        // Example: 100000 at 3.6 from 2026-01-01 to 2026-12-27 on a 360 basis spans 360 days and
        // gives 3600.00.
        return planAmount((BigDecimal) agent.getValue("amount"), (BigDecimal) agent.getValue("planrevenue"),
                (String) agent.getValue("basis"), startDate, (Date) agent.getValue("expiredate"));
    }

    /**
     * 赎回申请的计划收益：赎回金额计到赎回日期
     */
    public static BigDecimal calPlanAmountForRedeem(DynamicObject apply) {
        if (!RedeemWayEnum.isAmountRedeem(apply.getString("redeemway"))) {
            return BigDecimal.ZERO;
        }
        // Same fallback as calPlanAmount, but the end date is the redemption date and the
        // principal is the redemption amount.
        Date startDate = apply.getDate("intdate") == null ? apply.getDate("valuedate") : apply.getDate("intdate");
        return planAmount(apply.getBigDecimal("redemptionamount"), apply.getBigDecimal("planrevenue"),
                apply.getString("basis"), startDate, apply.getDate("redemptiondate"));
    }

    private static BigDecimal planAmount(BigDecimal amount, BigDecimal rate, String basis, Date startDate, Date endDate) {
        IntBillInfo info = RevenueCalcHelper.calcInt(amount, rate, basis, startDate, endDate);
        // calcInt returns null when an input is missing, which becomes zero here so callers never
        // see null.
        return info == null ? BigDecimal.ZERO : info.getAmount();
    }
}
