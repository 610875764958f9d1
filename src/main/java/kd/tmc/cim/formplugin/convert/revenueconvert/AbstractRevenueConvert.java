/*
 * Shared steps for the converters that fill revenue bills from deposit bills.
 * dealByClickRevenueButton sets the interest period, an optional receiving account and the
 * interest rows from the deposit and an option map. calcRealRate then derives the actual rate from
 * the rows and the actual interest amount. Subclasses call the fill first and the rate second,
 * because the rate reads fields that the fill writes.
 */
package kd.tmc.cim.formplugin.convert.revenueconvert;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.cim.common.enums.ExpireRedepositTypeEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public abstract class AbstractRevenueConvert implements IRevenueConvert {

    /**
    * @Description 计算实际收益率
    * @param revenue 收益单
    */
    protected void calcRealRate(DynamicObject revenue) {
        BigDecimal revenueAmt = revenue.getBigDecimal("actpreinstamt");
        DynamicObjectCollection rows = revenue.getDynamicObjectCollection("entrys");
        // If either the actual interest amount or the entry rows are empty, realrate is cleared to
        // null rather than left stale.
        if(EmptyUtil.isAnyoneEmpty(revenueAmt, rows)){
            revenue.set("realrate", null); return;
        }

        // The rate calculation itself is done by DepositHelper from the rows and the actual
        // amount.
        revenue.set("realrate", DepositHelper.calcRealRate(rows, revenueAmt));
    }

    /**
     * @Description 通过收息按钮填充收益单
     * @param revenue 收益单
     * @param deposit 存单
     * @param opMap 操作参数
     */
    protected void dealByClickRevenueButton(DynamicObject revenue, DynamicObject deposit, Map<String, String> opMap) {
        Date startDate = DepositHelper.getIntCalcStartDate(deposit);
        revenue.set("prestartdate", startDate);
        // With no bizdate on the bill, today's date is used as the end of the interest period.
        Date endDate = Optional.ofNullable(revenue.getDate("bizdate")).orElseGet(DateUtils::getCurrentDate);
        // An end before the start is pushed to the day after the start; for example, start on day
        // 10 and bizdate on day 5 give a bizdate of day 11.
        if (endDate.compareTo(startDate) < 0) {
            revenue.set("bizdate", DateUtils.getNextDay(startDate, 1));
            endDate = revenue.getDate("bizdate");
        }

        // 通过初始化单过来收益
        String fromInitFlag = opMap.get("from_init_bill");
        // A bill coming from an initialization bill replaces both ends of the period: the start
        // becomes the deposit's intdate and the end becomes the option bizdate in yyyyMMdd form.
        // The end-before-start check above is not repeated for these dates.
        if(EmptyUtil.isNoEmpty(fromInitFlag)){
            startDate = deposit.getDate("intdate");
            revenue.set("prestartdate", startDate);
            revenue.set("lastrevenuedate", null);
            endDate = DateUtils.stringToDate(opMap.get("bizdate"), "yyyyMMdd");
            revenue.set("bizdate", endDate);
            revenue.set("isinit", Boolean.TRUE);
            revenue.set("revenuesort", opMap.get("revenuesort"));
        }

        // 收息归本
        String expireRedeposit = opMap.get("expireredeposit");
        // Only the principal-and-interest redeposit option points the receiving account at the
        // deposit's own finaccountf7 and finaccount.
        if(EmptyUtil.isNoEmpty(expireRedeposit)
                && ExpireRedepositTypeEnum.PRINCIPALINTREDEPOSIT.getValue().equals(expireRedeposit)){
            revenue.set("recaccountf7", deposit.getDynamicObject("finaccountf7"));
            revenue.set("recaccount", deposit.getString("finaccount"));
        }

        // Interest is computed over the final start and end dates, whichever branch set them, and
        // then written into the bill's rows.
        IntBillInfo intBillInfo = DepositHelper.calcDepositBillInt(deposit, startDate, endDate);
        DepositHelper.setRevenueEntry(revenue, intBillInfo);

        // Set after the rows are written, so for initialization bills the passed amount string is
        // the actual interest that is kept.
        if(EmptyUtil.isNoEmpty(fromInitFlag)){
            revenue.set("actpreinstamt", opMap.get("actpreinstamt"));
        }

    }

}
