/*
 * Runs conversion rules against the host's fixture store and checks the pushed bills: applies into
 * redemptions, subscriptions into revenue bills and renewals, and redemptions or releases into
 * receipts. Tests change fixture fields through Store.find before a push to steer the branch under
 * test, and each reads the first bill the push returns.
 */
package kd.tmc.cim.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * Pushes of applies, subscriptions, redemptions and releases.
 */
class BillPushTest extends HostTest {

    @Test
    void amountApplyBecomesRedemptionWithPlannedRevenueSettleAccountAndCountAfterLastRedemption() {
        // Turning on capital rolling for apply 401 is what gives the redemption a settle account
        // and the revenue flags.
        Store.find("cim_finapply", 401L).set("isrollcapital", true);
        DynamicObject redeem = push("cim_finapply_cim_redeem", 401).get(0);
        assertEquals(301L, redeem.getDynamicObject("finbillno").getPkValue());
        assertAmount("100000", redeem.getBigDecimal("amount"));
        assertAmount("0", redeem.getBigDecimal("surplusamount"));
        assertTrue(redeem.getBoolean("isrevenue") && redeem.getBoolean("ispushrev"));
        // Revenue of 3640 is added to the 100000 principal, giving renewalamount 103640.
        assertAmount("3640", redeem.getBigDecimal("realrevenue"));
        assertAmount("103640", redeem.getBigDecimal("renewalamount"));
        assertEquals("6222003", redeem.getString("recaccount"));
        assertEquals(503L, redeem.getDynamicObject("recaccountf7").getPkValue());
        // Count 2 and the last redemption date come from an earlier redemption of the same
        // subscription.
        assertEquals(2, redeem.getInt("count"));
        assertEquals(date("2026-05-31"), redeem.getDate("lastredeemdate"));
    }

    @Test
    void copiesApplyTakesRevenueByCopiesAndTheSubscriptionAccountWithoutSettleAccount() {
        // Fractional copies check that the remaining copies keep decimals: 1000.5 drops to 600.5.
        Store.find("cim_finsubscribe", 302L).set("surpluscopies", "1000.5");
        DynamicObject redeem = push("cim_finapply_cim_redeem", 403).get(0);
        assertAmount("600.5", redeem.getBigDecimal("surpluscopies"));
        assertAmount("20", redeem.getBigDecimal("realrevenue"));
        // Copies redemption sets no revenue flag and takes the subscription's account 502 instead
        // of a settle account.
        assertFalse(redeem.getBoolean("isrevenue"));
        assertEquals("6222002", redeem.getString("recaccount"));
        assertEquals(502L, redeem.getDynamicObject("recaccountf7").getPkValue());
        assertEquals(date("2026-08-31"), redeem.getDate("lastredeemdate"));
    }

    @Test
    void firstRedemptionWithoutPlannedAmountCountsOneAndHasNoRevenue() {
        // Moving redemption 601 to subscription 303 leaves no earlier redemption, so count falls
        // to 1 and the date is null.
        Store.find("cim_redeem", 601L).set("finbillno", 303L);
        // A zero planned amount with renewal off leaves no revenue and a zero renewal amount.
        Store.find("cim_finapply", 401L).set("planamount", 0);
        Store.find("cim_finapply", 401L).set("isrenewal", false);
        DynamicObject redeem = push("cim_finapply_cim_redeem", 401).get(0);
        assertEquals(1, redeem.getInt("count"));
        assertNull(redeem.getDate("lastredeemdate"));
        assertFalse(redeem.getBoolean("isrevenue"));
        assertAmount("0", redeem.getBigDecimal("renewalamount"));
    }

    @Test
    void subscriptionRevenueRunsFromDayAfterSettlementToTodayOrEarlierExpiry() {
        // Passing billstatus submit yields status B; save below yields A and audit B again.
        DynamicObject revenue = push("cim_finsubscribe_cim_revenue", 303, "billstatus", "submit").get(0);
        Date today = DateUtils.getCurrentDate();
        int days = DateUtils.getDiffDays(date("2026-07-01"), today);
        assertEquals("B", revenue.getString("billstatus"));
        assertEquals(date("2026-07-01"), revenue.getDate("revenuestartdate"));
        // Revenue ends the day before its expiry, here today, so the end date is yesterday.
        assertEquals(DateUtils.getLastDay(today, 1), revenue.getDate("revenueenddate"));
        assertEquals(today, revenue.getDate("expiredate"));
        assertEquals(days, revenue.getInt("revenuedays"));
        // Equivalent to 50000 * 3.6 * days / (100 * 360), rounded half-up to two places.
        String interest = BigDecimal.valueOf(50000L * 36 * days).divide(BigDecimal.valueOf(360000), 2, RoundingMode.HALF_UP).toPlainString();
        assertAmount(interest, revenue.getBigDecimal("revenueamount"));
        DynamicObjectCollection rows = revenue.getDynamicObjectCollection("entrys");
        assertAmount(interest, rows.get(0).getBigDecimal("erevenueamount"));
        // convertdays holds the basis day count, 360 here.
        assertEquals(360, rows.get(0).getInt("convertdays"));

        // An expiry before today caps the period: 2026-01-01 to 2026-07-01 is 181 days, ending the
        // day before on 2026-06-30.
        Store.find("cim_finsubscribe", 301L).set("expiredate", "2026-07-01");
        revenue = push("cim_finsubscribe_cim_revenue", 301, "billstatus", "save").get(0);
        assertEquals("A", revenue.getString("billstatus"));
        assertEquals(date("2026-01-01"), revenue.getDate("revenuestartdate"));
        assertEquals(date("2026-06-30"), revenue.getDate("revenueenddate"));
        assertEquals(181, revenue.getInt("revenuedays"));
        // 1810 over 181 days is 10.00 per day.
        assertAmount("1810", revenue.getBigDecimal("amount"));
        assertEquals("B", push("cim_finsubscribe_cim_revenue", 301, "billstatus", "audit").get(0).getString("billstatus"));
    }

    /**
     * Pushes one receipt and returns it.
     */
    private static DynamicObject receipt(String rule, long id) {
        return push(rule, id).get(0);
    }

    @Test
    void redemptionReceiptAddsRevenueRowForCopiesOrCombinedInterestOnly() {
        // Redemption 602 gets a second row for its revenue.
        DynamicObject rec = receipt("cim_redeem_cim_recbill", 602);
        DynamicObjectCollection rows = rec.getDynamicObjectCollection("entry");
        assertEquals(2, rows.size());
        // The revenue row numbers on from the principal row and links back to redemption 602 by id
        // and type.
        assertEquals(2, rows.get(1).getInt("seq"));
        assertAmount("100", rows.get(1).getBigDecimal("e_actamt"));
        assertEquals("收益", rows.get(1).getString("e_remark"));
        assertEquals(602L, rows.get(1).getLong("lk_sourcebillid"));
        assertEquals("cim_redeem", rows.get(1).getString("lk_sourcebilltype"));
        // Receipt total 1200 is the 1100 principal row plus the 100 revenue row, and the inner
        // account amount matches it.
        assertAmount("1200", rec.getBigDecimal("actrecamt"));
        assertAmount("1200", rec.getBigDecimal("inneraccountamount"));

        assertAmount("9950", receipt("cim_redeem_cim_recbill", 603).getBigDecimal("actrecamt"));
        // Redemption 601 gets no revenue row, so the receipt total is its principal alone.
        rec = receipt("cim_redeem_cim_recbill", 601);
        assertEquals(1, rec.getDynamicObjectCollection("entry").size());
        assertAmount("20000", rec.getBigDecimal("actrecamt"));
    }

    @Test
    void renewalByCopiesTakesLatestRedemptionValuesOrKeepsTheSubscriptionsCopiesAndExpiresOneTermLater() {
        // The renewal starts on the old expiry date and runs six months more.
        DynamicObject bill = push("cim_finsubscribe_renewal", 302).get(0);
        Date previousExpiry = Store.find("cim_finsubscribe", 302L).getDate("expiredate");
        assertEquals(previousExpiry, bill.getDate("valuedate"));
        assertEquals(DateUtils.toDate(DateUtils.toLocalDate(previousExpiry).plusMonths(6)), bill.getDate("expiredate"));
        assertAmount("1000", bill.getBigDecimal("buycopies"));
        assertAmount("1000", bill.getBigDecimal("surpluscopies"));
        // With redemption 602 present its values win: 1000 copies at 1.1 give amount 1100, and a
        // copies renewal plans zero revenue.
        assertAmount("1.1", bill.getBigDecimal("iopv"));
        assertAmount("1100", bill.getBigDecimal("amount"));
        assertAmount("0", bill.getBigDecimal("planamount"));
        // Moving redemption 602 away leaves only the subscription, whose own 1000 copies and net
        // value 1 give amount 1000.
        Store.find("cim_redeem", 602L).set("finbillno", 303L);
        bill = push("cim_finsubscribe_renewal", 302).get(0);
        assertAmount("1000", bill.getBigDecimal("buycopies"));
        assertAmount("1000", bill.getBigDecimal("surpluscopies"));
        assertAmount("1", bill.getBigDecimal("iopv"));
        assertAmount("1000", bill.getBigDecimal("amount"));
    }

    @Test
    void renewalByAmountTakesRenewalAmountAndPlansRevenueOverTheNewTerm() {
        // Subscription 301 renews its 80000 renewal amount as both amount and balance.
        DynamicObject bill = push("cim_finsubscribe_renewal", 301).get(0);
        assertAmount("80000", bill.getBigDecimal("amount"));
        assertAmount("80000", bill.getBigDecimal("surplusamount"));
        // Days are counted between the new interest and expiry dates.
        long days = ChronoUnit.DAYS.between(DateUtils.toLocalDate(bill.getDate("intdate")), DateUtils.toLocalDate(bill.getDate("expiredate")));
        // The expected planned revenue is 80000 * 365 * days / 3650000, which is 8.00 per day.
        assertAmount(BigDecimal.valueOf(80000L * 365 * days).divide(BigDecimal.valueOf(3650000), 2, RoundingMode.HALF_UP).toPlainString(),
                bill.getBigDecimal("planamount"));
    }

    @Test
    void releaseReceiptNamesPayerBankAndAddsCombinedRevenue() {
        // Release 801 with combined interest adds a revenue row: 1000000 principal plus 9000
        // interest gives 1009000.
        DynamicObject rec = receipt("cim_release_cim_recbill", 801);
        assertEquals("工行北京分行", rec.getString("payerbankname"));
        assertEquals(2, rec.getDynamicObjectCollection("entry").size());
        assertAmount("1009000", rec.getBigDecimal("actrecamt"));
        // Without combined interest and on subscription 702 the payer bank changes and only the
        // principal row remains.
        Store.find("cim_release", 801L).set("combineinst", false);
        Store.find("cim_release", 801L).set("finbillno", 702L);
        rec = receipt("cim_release_cim_recbill", 801);
        assertEquals("工行上海分行", rec.getString("payerbankname"));
        assertEquals(1, rec.getDynamicObjectCollection("entry").size());
        assertAmount("1000000", rec.getBigDecimal("actrecamt"));
    }
}
