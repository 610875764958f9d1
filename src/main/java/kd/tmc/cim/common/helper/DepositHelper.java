/*
 * Works out deposit interest and writes it onto a deposit revenue bill. getIntCalcStartDate picks
 * where accrual begins, calcDepositBillInt turns the remaining balance, rate and basis into one
 * IntBillInfo through RevenueCalcHelper.calcInt, and setRevenueEntry copies its details into the
 * entrys rows and the header dates and amounts. calcRealRate reads rows in the layout
 * setRevenueEntry writes (instprincipalamt, instdays, ratetrandays) and derives the realised rate
 * from them and an actual amount.
 */
package kd.tmc.cim.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 存款收益计算
 */
public class DepositHelper {

    /**
     * 计息开始日：上次收益日的次日，没有收益时为起息日
     */
    public static Date getIntCalcStartDate(DynamicObject deposit) {
        Date lastRevenueDate = deposit.getDate("lastrevenuedate");
        // Revenue is counted through the last revenue date, so accrual resumes the next day; a
        // last revenue on 2026-08-31 starts the new period on 2026-09-01.
        return lastRevenueDate == null ? deposit.getDate("intdate") : DateUtils.getNextDay(lastRevenueDate, 1);
    }

    /**
     * 存单在[startDate, endDate)期间的利息，本金取剩余金额
     */
    public static IntBillInfo calcDepositBillInt(DynamicObject deposit, Date startDate, Date endDate) {
        // Returns null when the deposit lacks a balance or rate or either date is null, because
        // calcInt checks those first.
        return RevenueCalcHelper.calcInt(deposit.getBigDecimal("surplusamount"), deposit.getBigDecimal("interestrate"),
                deposit.getString("basis"), startDate, endDate);
    }

    /**
     * 按利息明细填充收益单分录、计息期间及预计/实际收益
     */
    public static void setRevenueEntry(DynamicObject revenue, IntBillInfo intBillInfo) {
        DynamicObjectCollection revenueEntry = revenue.getDynamicObjectCollection("entrys");
        // Clears old rows first so a repeated call replaces rather than appends.
        revenueEntry.clear();
        // On null or detail-less input the entry stays empty and the header dates and amounts keep
        // their earlier values.
        if (intBillInfo == null || EmptyUtil.isEmpty(intBillInfo.getDetails())) {
            return;
        }
        List<IntBillDetailInfo> details = intBillInfo.getDetails();
        for (IntBillDetailInfo detail : details) {
            DynamicObject revenueRow = revenueEntry.addNew();
            revenueRow.set("inststartdate", detail.getBeginDate());
            revenueRow.set("instenddate", detail.getEndDate());
            revenueRow.set("instdays", detail.getDays());
            revenueRow.set("instprincipalamt", detail.getPrinciple());
            revenueRow.set("rate", detail.getRate());
            revenueRow.set("ratetrandays", detail.getBasisDay());
            revenueRow.set("instamt", detail.getAmount());
        }
        // The period spans from the first detail's begin to the last detail's end, so details are
        // taken to be in date order.
        revenue.set("prestartdate", details.get(0).getBeginDate());
        revenue.set("prestenddate", details.get(details.size() - 1).getEndDate());
        revenue.set("predictpreinstamt", intBillInfo.getAmount());
        // Actual starts equal to predicted; a caller may overwrite it afterwards with a passed
        // actual amount.
        revenue.set("actpreinstamt", intBillInfo.getAmount());
    }

    /**
     * 实际收益率（%）= 实际收益 * 100 / Σ(本金 * 天数 / 基准天数)
     */
    public static BigDecimal calcRealRate(DynamicObjectCollection rows, BigDecimal actAmount) {
        BigDecimal base = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            // Rows with a zero basis are skipped so the division cannot fail.
            if (row.getInt("ratetrandays") != 0) {
                // Each row adds principal times days over basis, kept to 10 places; 300000 * 121 /
                // 365 gives 99452.0547945205.
                base = base.add(row.getBigDecimal("instprincipalamt").multiply(BigDecimal.valueOf(row.getInt("instdays")))
                        .divide(BigDecimal.valueOf(row.getInt("ratetrandays")), 10, RoundingMode.HALF_UP));
            }
        }
        // No usable row returns null rather than dividing by zero; otherwise 5000 * 100 /
        // 99452.0547945205 rounds to 5.027548.
        return base.signum() == 0 ? null : actAmount.multiply(BigDecimal.valueOf(100)).divide(base, 6, RoundingMode.HALF_UP);
    }
}
