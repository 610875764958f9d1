/*
 * Calculates simple interest for finance subscriptions and turns the result into revenue bill
 * rows. Two callInt overloads load a cim_finsubscribe bill and choose principal and start date,
 * one for a regular period on the remaining balance and one for a partial redemption amount; both
 * feed calcInt, which builds one IntBillInfo holding a single detail. getBasisDay supplies the
 * year length and addDetail writes details into entry rows.
 */
package kd.tmc.cim.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 理财收益计算
 */
public class RevenueCalcHelper {

    /**
     * 理财认购单在[startDate, endDate)期间的收益，本金取剩余金额；无起始日（从未结息）时从起息日开始
     */
    public static IntBillInfo callInt(Long finBillId, Date startDate, Date endDate) {
        // Loads the whole subscription on each call; an unknown id gives null.
        DynamicObject finBill = TmcDataServiceHelper.loadSingle(finBillId, CimEntityEnum.cim_finsubscribe.getValue());
        if (finBill == null) {
            return null;
        }
        // A null start means no revenue has been taken yet, so accrual starts at the interest
        // date.
        return calcInt(finBill.getBigDecimal("surplusamount"), finBill.getBigDecimal("planrevenue"),
                finBill.getString("basis"), startDate == null ? finBill.getDate("intdate") : startDate, endDate);
    }

    /**
     * 部分赎回的收益：按赎回金额，从上次结息日次日（无结息日时从起息日）到赎回日
     */
    public static IntBillInfo callInt(Long finBillId, Date redeemDate, BigDecimal amount) {
        DynamicObject finBill = TmcDataServiceHelper.loadSingle(finBillId, CimEntityEnum.cim_finsubscribe.getValue());
        if (finBill == null) {
            return null;
        }
        // The last settled period ends on endinstdate inclusive, so this period starts the next
        // day.
        Date endInstDate = finBill.getDate("endinstdate");
        Date startDate = endInstDate == null ? finBill.getDate("intdate") : DateUtils.getNextDay(endInstDate, 1);
        // The principal is the amount redeemed, not the remaining balance.
        return calcInt(amount, finBill.getBigDecimal("planrevenue"), finBill.getString("basis"), startDate, redeemDate);
    }

    /**
     * 按年利率（%）和计息基准计算[startDate, endDate)的利息：本金 * 利率 / 100 * 天数 / 基准天数，保留两位小数；缺少入参时返回null
     */
    public static IntBillInfo calcInt(BigDecimal principle, BigDecimal rate, String basis, Date startDate, Date endDate) {
        // basis may be null and then counts as 360 days; the other four inputs are required.
        if (principle == null || rate == null || startDate == null || endDate == null) {
            return null;
        }
        // Days are the difference between the dates, so 2026-01-01 to 2026-06-30 gives 180.
        int days = DateUtils.getDiffDays(startDate, endDate);
        int basisDay = getBasisDay(basis);
        // Rate is a percentage: 1000000 * 1.8 * 180 / (100 * 360) = 9000.00, rounded half-up to
        // two places only after the full product.
        BigDecimal amount = principle.multiply(rate).multiply(BigDecimal.valueOf(days))
                .divide(BigDecimal.valueOf(100L * basisDay), 2, RoundingMode.HALF_UP);
        IntBillDetailInfo detail = new IntBillDetailInfo();
        detail.setBeginDate(startDate);
        detail.setEndDate(endDate);
        detail.setDays(days);
        detail.setPrinciple(principle);
        detail.setRate(rate);
        detail.setBasisDay(basisDay);
        detail.setAmount(amount);
        IntBillInfo info = new IntBillInfo();
        info.setAmount(amount);
        // Always exactly one detail, so readers taking the first and last detail see the same
        // period.
        info.setDetails(Collections.singletonList(detail));
        return info;
    }

    /**
     * 计息基准的年天数：Actual_365为365天，其余为360天
     */
    public static int getBasisDay(String basis) {
        // Any basis other than Actual_365, including null, counts as 360.
        return BasisEnum.Actual_365.getValue().equals(basis) ? 365 : 360;
    }

    /**
     * 按利息明细生成收益单分录
     */
    public static void addDetail(DynamicObjectCollection entrys, List<IntBillDetailInfo> details) {
        // Writes the revenue bill field names (startdate, finamount, erevenueamount and so on),
        // unlike the inst-prefixed names DepositHelper writes; existing rows are not cleared.
        for (IntBillDetailInfo detail : details) {
            DynamicObject row = entrys.addNew();
            row.set("startdate", detail.getBeginDate());
            row.set("enddate", detail.getEndDate());
            row.set("days", detail.getDays());
            row.set("finamount", detail.getPrinciple());
            row.set("eplanrevenue", detail.getRate());
            row.set("convertdays", detail.getBasisDay());
            row.set("erevenueamount", detail.getAmount());
        }
    }
}
