/*
 * Pushes deposits into deposit revenue bills through cim_deposit_cim_depositrevenue, choosing the
 * source through the const_operate_var variable or a const_operate_params JSON. The tests check
 * the dates, rows, amounts, realised rate and account that each source produces. One test calls
 * the three converter classes directly to check that a bill without a matching source id is left
 * unfilled.
 */
package kd.tmc.cim.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.bean.RevenueConvertParam;
import kd.tmc.cim.formplugin.convert.revenueconvert.FromAutoRevenueConvert;
import kd.tmc.cim.formplugin.convert.revenueconvert.FromDepositRevenueConvert;
import kd.tmc.cim.formplugin.convert.revenueconvert.FromRedepositRevenueConvert;
import kd.tmc.cim.formplugin.convert.revenueconvert.IRevenueConvert;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * Deposit to revenue pushes, one per operate source, and the parameter JSON form.
 */
class DepositRevenuePushTest extends HostTest {

    /**
     * Variables come as name, value pairs; returns the first pushed bill.
     */
    private static DynamicObject push(long depositId, String... variables) {
        return push("cim_deposit_cim_depositrevenue", depositId, variables).get(0);
    }

    /**
     * Asserts that exactly one row exists before returning it.
     */
    private static DynamicObject row(DynamicObject revenue) {
        assertEquals(1, revenue.getDynamicObjectCollection("entrys").size());
        return revenue.getDynamicObjectCollection("entrys").get(0);
    }

    @Test
    void collectInterestRunsFromIntDateToTodayAndPrincipalIntSendsDepositAccount() {
        // Deposit 701 has no earlier revenue, so accrual starts at its interest date 2026-01-01.
        DynamicObject revenue = push(701, "expireredeposit", "principalint");
        long days = ChronoUnit.DAYS.between(LocalDate.of(2026, 1, 1), LocalDate.now());
        // Same as 1000000 * 1.8 * days / (100 * 360); actual and predicted both take it.
        BigDecimal interest = BigDecimal.valueOf(1000000 * 18 * days).divide(BigDecimal.valueOf(360000), 2, RoundingMode.HALF_UP);
        assertAmount(interest.toPlainString(), revenue.getBigDecimal("actpreinstamt"));
        assertAmount(interest.toPlainString(), revenue.getBigDecimal("predictpreinstamt"));
        assertEquals(date("2026-01-01"), revenue.getDate("prestartdate"));
        assertEquals(DateUtils.getCurrentDate(), revenue.getDate("prestenddate"));
        assertEquals((int) days, row(revenue).getInt("instdays"));
        assertEquals(360, row(revenue).getInt("ratetrandays"));
        // One row with actual equal to predicted gives back the rate: interest * 100 / (1000000 *
        // days / 360) = 1.8.
        assertAmount("1.8", revenue.getBigDecimal("realrate"));
        // principalint fills the receiving account from the deposit, 501 with number 6222001.
        assertEquals(501L, revenue.getDynamicObject("recaccountf7").getPkValue());
        assertEquals("6222001", revenue.getString("recaccount"));
    }

    @Test
    void collectStartsTheDayAfterTheLastRevenueAndOnlyPrincipalIntRedepositSetsAccount() {
        // Deposit 702's revenue resumes the day after its last revenue date and uses a 365 basis;
        // principal leaves the account empty.
        DynamicObject revenue = push(702, "expireredeposit", "principal");
        assertEquals(date("2026-09-01"), revenue.getDate("prestartdate"));
        assertEquals(365, row(revenue).getInt("ratetrandays"));
        assertNull(revenue.getDynamicObject("recaccountf7"));
        // A last revenue date five days ahead starts the period on today+6; bizdate today+7 makes
        // it one day long.
        kd.bos.host.Store.find("cim_deposit", 702L).set("lastrevenuedate", "today+5");
        revenue = push(702);
        assertEquals(DateUtils.getNextDay(DateUtils.getCurrentDate(), 7), revenue.getDate("bizdate"));
        assertEquals(1, row(revenue).getInt("instdays"));
    }

    @Test
    void collectFromInitBillStartsAtIntDateAndTakesPassedDateSortAndAmount() {
        // from_init_bill ignores the last revenue date and starts at the interest date 2026-03-01;
        // the date variable is written as 20260630.
        DynamicObject revenue = push(702, "from_init_bill", "1", "bizdate", "20260630", "revenuesort", "revenue", "actpreinstamt", "5000");
        assertEquals(date("2026-03-01"), revenue.getDate("prestartdate"));
        assertEquals(date("2026-06-30"), revenue.getDate("bizdate"));
        assertTrue(revenue.getBoolean("isinit"));
        assertEquals("revenue", revenue.getString("revenuesort"));
        // 2026-03-01 to 2026-06-30 is 121 days; 300000 * 4.2 * 121 / 36500 = 4176.99, while actual
        // stays at the passed 5000.
        assertEquals(121, row(revenue).getInt("instdays"));
        assertAmount("4176.99", row(revenue).getBigDecimal("instamt"));
        assertAmount("5000", revenue.getBigDecimal("actpreinstamt"));
        // 5000 * 100 / (300000 * 121 / 365)
        assertAmount("5.027548", revenue.getBigDecimal("realrate"));
    }

    @Test
    void aBillWithoutSourceIdIsSkippedWhileTheOthersAreFilled() {
        // Each converter is called directly with two bills, one with source id 701 and one with
        // none.
        for (IRevenueConvert convert : new IRevenueConvert[]{new FromDepositRevenueConvert(),
                new FromRedepositRevenueConvert(), new FromAutoRevenueConvert()}) {
            DynamicObject filled = new DynamicObject(EntityMetadataCache.getDataEntityType("cim_depositrevenue"));
            filled.set("sourcebillid", 701L);
            DynamicObject empty = new DynamicObject(filled.getDynamicObjectType());
            RevenueConvertParam convertParam = new RevenueConvertParam();
            convertParam.addParam(new RevenueConvertParam.SourceParam(701L));
            // The date option here uses dashes, unlike the compact form in the variable above.
            convertParam.getParams().get(0).getOption().put("bizdate", "2026-06-30");
            // The bill without a source id must stay unfilled while the other is filled.
            convert.convert(Arrays.asList(filled, empty), convertParam);
            assertEquals(date("2026-01-01"), filled.getDate("prestartdate"));
            assertNull(empty.getDate("prestartdate"));
        }
    }

    @Test
    void redepositIsSubmittedWithPassedDateTypeHistoryFlagAndPositiveAmount() {
        // fromRedeposit takes date, redeposit type, history flag and actual amount from the
        // variables and submits the bill.
        DynamicObject revenue = push(702, "const_operate_var", "fromRedeposit", "bizdate", "2026-11-30",
                "expireredeposit", "principalint", "ishistorybuild", "1", "actpreinstamt", "3000");
        assertEquals("B", revenue.getString("billstatus"));
        assertEquals(date("2026-11-30"), revenue.getDate("bizdate"));
        assertEquals("redeposit_revenue", revenue.getString("revenuesort"));
        assertEquals("principalint", revenue.getString("expireredeposit"));
        assertTrue(revenue.getBoolean("ishistorybuild"));
        // 2026-09-01 to 2026-11-30 is 90 days; 300000 * 4.2 * 90 / 36500 = 3106.85 predicted.
        assertEquals(90, row(revenue).getInt("instdays"));
        assertAmount("3106.85", revenue.getBigDecimal("predictpreinstamt"));
        assertAmount("3000", revenue.getBigDecimal("actpreinstamt"));
        // principalint sets account 502 here, not deposit 701's account.
        assertEquals(502L, revenue.getDynamicObject("recaccountf7").getPkValue());
    }

    @Test
    void redepositKeepsComputedAmountForZeroAndTakesPrincipalTypeOtherwise() {
        // A zero actual amount is not taken; the computed 3106.85 stays, and the missing type
        // becomes principal.
        DynamicObject revenue = push(702, "const_operate_var", "fromRedeposit", "bizdate", "2026-11-30", "actpreinstamt", "0");
        assertEquals("principal", revenue.getString("expireredeposit"));
        assertAmount("3106.85", revenue.getBigDecimal("actpreinstamt"));
        // Actual equal to predicted returns the 4.2 rate, compared at four places to absorb
        // rounding.
        assertAmount("4.2", revenue.getBigDecimal("realrate").setScale(4, RoundingMode.HALF_UP));
    }

    @Test
    void batchTakesRowsFromDetailJsonAndActualAmountFromOption() {
        // fromBatch reads rows from the intdetail_tag JSON, the date from revenuedate and the
        // actual amount from actualinstamt.
        DynamicObject revenue = push(701, "const_operate_var", "fromBatch", "revenuedate", "2026-06-30", "actualinstamt", "8800",
                "intdetail_tag", "{\"amount\":9000,\"details\":[{\"beginDate\":\"2026-01-01\",\"endDate\":\"2026-06-30\",\"days\":180,"
                        + "\"principle\":1000000,\"rate\":1.8,\"basisDay\":360,\"amount\":9000}]}");
        assertEquals(date("2026-06-30"), revenue.getDate("bizdate"));
        assertAmount("9000", revenue.getBigDecimal("predictpreinstamt"));
        assertAmount("8800", revenue.getBigDecimal("actpreinstamt"));
        // 8800 * 100 / (1000000 * 180 / 360) = 1.76.
        assertAmount("1.76", revenue.getBigDecimal("realrate"));
        assertEquals(date("2026-01-01"), row(revenue).getDate("inststartdate"));
    }

    @Test
    void autoRevenueRunsToPlannedDate() {
        // fromAutoRevenue runs 2026-01-01 to 2026-06-30, 180 days: 1000000 * 1.8 * 180 / 36000 =
        // 9000.
        DynamicObject revenue = push(701, "const_operate_var", "fromAutoRevenue", "bizdate", "2026-06-30");
        assertEquals(date("2026-06-30"), revenue.getDate("bizdate"));
        assertEquals("revenue", revenue.getString("revenuesort"));
        assertEquals(date("2026-01-01"), revenue.getDate("prestartdate"));
        assertEquals(date("2026-06-30"), revenue.getDate("prestenddate"));
        assertAmount("9000", revenue.getBigDecimal("actpreinstamt"));
        assertAmount("1.8", revenue.getBigDecimal("realrate"));
    }

    @Test
    void releaseCopiesTheReleaseBillAndAppliesSdkValues() {
        // fromRelease copies amounts, demand rate and combine flag from release 801, then applies
        // the SecondDevFieldVal JSON on top.
        DynamicObject revenue = push(701, "const_operate_var", "fromRelease", "srcreleaseid", "801", "bizdate", "2026-06-30",
                "SecondDevFieldVal", "{\"recaccountf7\": 503, \"srcreleaseid\": \"X\"}");
        assertEquals("B", revenue.getString("billstatus"));
        assertEquals("redeem_revenue", revenue.getString("revenuesort"));
        assertAmount("9000", revenue.getBigDecimal("actpreinstamt"));
        assertAmount("9100", revenue.getBigDecimal("predictpreinstamt"));
        assertAmount("0.35", revenue.getBigDecimal("demandrate"));
        assertTrue(revenue.getBoolean("combineinst"));
        // The JSON overrides the account to 503 and srcreleaseid to X, while the account number
        // text stays 6222001.
        assertEquals(503L, revenue.getDynamicObject("recaccountf7").getPkValue());
        assertEquals("6222001", revenue.getString("recaccount"));
        assertEquals("X", revenue.getString("srcreleaseid"));
        assertEquals(date("2026-06-30"), revenue.getDate("prestenddate"));
        assertAmount("9000", row(revenue).getBigDecimal("instamt"));
        assertAmount("1.8", revenue.getBigDecimal("realrate"));
    }

    @Test
    void releaseRefusesAnSdkFieldTheBillLacks() {
        // A JSON key naming no field of the revenue bill raises a business exception with the
        // field name in its message.
        KDBizException e = assertThrows(KDBizException.class, () -> push(701, "const_operate_var", "fromRelease",
                "srcreleaseid", "801", "bizdate", "2026-06-30", "SecondDevFieldVal", "{\"nosuchfield\": 1}"));
        assertEquals("该单据中没有nosuchfield属性。", e.getMessage());
    }

    @Test
    void parameterJsonChoosesTheSourceAndItsOptions() {
        // The params JSON wins over const_operate_var: fromBatch is passed, but the JSON's
        // fromRelease source and its options are used.
        DynamicObject revenue = push(701, "const_operate_var", "fromBatch", "const_operate_params",
                "{\"operateSource\":\"fromRelease\",\"params\":[{\"sourceBillId\":701,\"option\":{\"srcreleaseid\":\"801\",\"bizdate\":\"2026-06-30\",\"ishistorybuild\":\"1\"}}]}");
        assertEquals("redeem_revenue", revenue.getString("revenuesort"));
        assertTrue(revenue.getBoolean("ishistorybuild"));
        // No SDK JSON here, so the account stays the deposit's 501.
        assertEquals(501L, revenue.getDynamicObject("recaccountf7").getPkValue());
    }
}
