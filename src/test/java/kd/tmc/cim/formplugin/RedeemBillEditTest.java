/*
 * Drives the redemption bill form. Choosing a subscription (finbillno) or a redemption apply fills
 * the bill, and later inputs recompute amounts, remaining amounts and copies, renewal values and
 * the revenue plan in the entrys entry. Subscription 301 is redeemed by amount and has never been
 * settled, 302 is redeemed by copies, and 303 is redeemed by amount with 50000 left and a last
 * settlement on 2026-06-30. The tests use these three to reach the different paths.
 */
package kd.tmc.cim.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.FormView;
import kd.bos.host.Store;

/**
 * The redemption bill form.
 */
class RedeemBillEditTest extends HostTest {

    private FormView view;

    private FormView redeem(long subscription) {
        view = FormView.open("cim_redeem", param, null, null);
        view.userSet("finbillno", subscription);
        return view;
    }

    private Object value(String key) {
        return view.getModel().getValue(key);
    }

    private DynamicObjectCollection plan() {
        return view.getModel().getEntryEntity("entrys");
    }

    @Test
    void choosingAmountSubscriptionPrefillsChannelRemainingRenewalAccountAndLastRedeemDate() {
        // Redeeming all 100000 of 301 leaves 0, which makes this the last redemption, so renewal
        // is switched on for the full amount.
        redeem(301);
        assertEquals("online", value("tradechannel"));
        assertEquals("SA-01", value("securitiesaccno"));
        assertAmount("100000", value("amount"));
        assertAmount("0", value("surplusamount"));
        assertEquals(true, value("isrenewal"));
        assertAmount("100000", value("renewalamount"));
        assertEquals("6222003", value("recaccount"));
        assertEquals(503L, ((DynamicObject) value("recaccountf7")).getPkValue());
        assertEquals(date("2026-05-31"), value("lastredeemdate"));
    }

    @Test
    void choosingCopiesSubscriptionTakesCopiesIopvAndAccountAndComputesAmountAndRevenue() {
        redeem(302);
        assertAmount("1000", value("copies"));
        assertAmount("1000", value("amount"));
        assertAmount("0", value("surpluscopies"));
        assertEquals(502L, ((DynamicObject) value("recaccountf7")).getPkValue());
        // 500 copies × 1.2 = 600, and 1000 − 500 leaves 500 copies. The revenue of 100 is 600 less
        // the 500 copies at 302's unit value of 1.
        view.userSet("copies", "500");
        view.userSet("iopv", "1.2");
        assertAmount("600", value("amount"));
        assertAmount("500", value("surpluscopies"));
        assertAmount("100", value("realrevenue"));
        // Too many copies are refused and the field is reset to 0 rather than to its previous
        // value.
        view.userSet("copies", "2000");
        assertEquals("赎回份数不允许超过理财剩余份数，请重新输入。", view.getMessages().get(0));
        assertAmount("0", value("copies"));
    }

    @Test
    void amountAboveRemainingIsRefusedAndReset() {
        redeem(301);
        // An amount above the 100000 remaining is reset to 0. 30000 leaves 70000.
        view.userSet("amount", "200000");
        assertEquals("赎回金额不允许超过理财剩余金额，请重新输入。", view.getMessages().get(0));
        assertAmount("0", value("amount"));
        view.userSet("amount", "30000");
        assertAmount("70000", value("surplusamount"));
    }

    @Test
    void choosingApplyFillsTheBillAndSwitchesRenewalOnForTheLastRedemption() {
        view = FormView.open("cim_redeem", param, null, null);
        // Apply 401 points to subscription 301 for the full 100000, so renewal is switched on.
        view.userSet("redeemapply", 401);
        assertEquals(301L, ((DynamicObject) value("finbillno")).getPkValue());
        assertEquals(date("2026-12-31"), value("redeemdate"));
        assertAmount("100000", value("amount"));
        assertEquals(true, value("isrenewal"));
    }

    @Test
    void revenuePlanForPartialRedemptionRunsOnRedeemedAmountFromDayAfterLastSettlement() {
        redeem(303);
        // Partial redemption: the plan runs on the 20000 redeemed from 2026-07-01, the day after
        // the last settlement. 91 days × 20000 × 3.65% / 365 = 182.
        view.userSet("amount", "20000");
        view.userSet("redeemdate", "2026-09-30");
        view.userSet("isrevenue", true);
        assertEquals(1, plan().size());
        assertEquals(date("2026-07-01"), plan().get(0).getDate("startdate"));
        assertEquals(91, plan().get(0).getInt("days"));
        assertAmount("182", value("revenueamount"));
        assertAmount("182", value("realrevenue"));
    }

    @Test
    void revenuePlanForFinalRedemptionRunsOnRemainingAmountFromIntDateWhenNeverSettledAndRefusesDateBeforeLastSettlement() {
        // 301 has never been settled, so the plan starts at the interest date 2026-01-01. 180 days
        // on 100000 gives 1800.
        redeem(301);
        view.userSet("redeemdate", "2026-06-30");
        view.userSet("isrevenue", true);
        assertEquals(date("2026-01-01"), plan().get(0).getDate("startdate"));
        assertEquals(180, plan().get(0).getInt("days"));
        assertAmount("100000", plan().get(0).getBigDecimal("finamount"));
        assertAmount("1800", value("revenueamount"));
        assertAmount("1800", value("realrevenue"));
        // The final redemption of 303 runs on the 50000 remaining, which gives 455.
        redeem(303);
        view.userSet("redeemdate", "2026-09-30");
        view.userSet("isrevenue", true);
        assertAmount("50000", plan().get(0).getBigDecimal("finamount"));
        assertAmount("455", value("revenueamount"));
        // A redeem date before the last settlement is refused and the plan is emptied.
        view.userSet("redeemdate", "2026-06-01");
        assertTrue(view.getMessages().contains("赎回单的赎回日期必须大于当前申购单的上次收益日2026-06-30。"));
        assertEquals(0, plan().size());
    }

    @Test
    void revenueNeedsProductAndDatesAndRedeemDateNeedsProduct() {
        // With no product chosen, the redeem date only gives a message, revenue cannot be switched
        // on, and copies give an amount of 0.
        view = FormView.open("cim_redeem", param, null, null);
        view.userSet("redeemdate", "2026-06-30");
        assertEquals("请先选择产品编号。", view.getMessages().get(0));
        view.userSet("isrevenue", true);
        assertEquals(false, value("isrevenue"));
        view.userSet("redeemway", "copies_redeem");
        view.userSet("copies", "10");
        assertAmount("0", value("amount"));
    }

    @Test
    void expiryDateFollowsRedeemDateByRedeemPatternDays() {
        redeem(301);
        // The expiry falls one day after the redeem date. The earliest allowed dates come from the
        // redeem date and the subscription's last redeem date.
        view.userSet("redeemdate", "2026-06-30");
        assertEquals(date("2026-07-01"), value("expiredate"));
        assertEquals(date("2026-06-30"), view.getState("min date", "expiredate"));
        assertEquals(date("2026-05-31"), view.getState("min date", "redeemdate"));
    }

    @Test
    void renewalIsRefusedBeforeTheLastRedemptionAndRollsCapitalWithRevenue() {
        // 20000 of 50000 is not the last redemption, so renewal is refused.
        redeem(303);
        view.userSet("amount", "20000");
        view.userSet("isrenewal", true);
        assertEquals("请在最后一次赎回时开启理财续期。", view.getMessages().get(0));
        assertEquals(false, value("isrenewal"));
        view.userSet("amount", "50000");
        view.userSet("isrenewal", true);
        view.userSet("isrollcapital", true);
        view.userSet("realrevenue", "455");
        // Rolling capital with revenue gives 50000 + 455 = 50455. A negative revenue of −5
        // switches combineinst on.
        assertAmount("50455", value("renewalamount"));
        view.userSet("realrevenue", "-5");
        assertEquals(true, value("combineinst"));
    }

    @Test
    void copiesRenewalTakesRemainingCopiesAndIopvAndPricesTheRenewal() {
        redeem(302);
        // Copies renewal takes the 1000 remaining copies at unit value 1. Setting 1.05 prices the
        // renewal at 1000 × 1.05 = 1050.
        view.userSet("isrenewal", true);
        assertAmount("1000", value("renewalcopies"));
        assertAmount("1", value("renewaliopv"));
        view.userSet("renewaliopv", "1.05");
        assertAmount("1050", value("renewalamount"));
        // Fractional remaining copies are carried as they are, 1000.5.
        Store.find("cim_finsubscribe", 302L).set("surpluscopies", "1000.5");
        redeem(302);
        view.userSet("isrenewal", true);
        assertAmount("1000.5", value("renewalcopies"));
        assertAmount("1000.5", value("renewalamount"));
    }

    @Test
    void submitWithRevenueSavesFirstThenSubmits() {
        // Submitting with revenue saves first: the bill gets an id and a CIM_REDEEM- number, then
        // status B with ispushrev set.
        redeem(303);
        view.userSet("redeemdate", "2026-09-30");
        view.userSet("isrevenue", true);
        view.invokeOperation("submit");
        DynamicObject saved = Store.find("cim_redeem", (Long) value("id"));
        assertEquals("B", saved.getString("billstatus"));
        assertTrue(saved.getBoolean("ispushrev"));
        assertTrue(saved.getString("billno").startsWith("CIM_REDEEM-"));
    }

    @Test
    void applyLookupListsTheOrgsAppliesNotYetRedeemed() {
        view = FormView.open("cim_redeem", param, null, null);
        // Apply 401 drops out of the lookup once it is saved on a bill. Clearing the org empties
        // the lookup and asks for an org.
        assertEquals(Arrays.asList(401L, 402L), ids(view.lookup("redeemapply")));
        view.userSet("redeemapply", 401);
        view.invokeOperation("save");
        assertEquals(Arrays.asList(402L), ids(FormView.open("cim_redeem", param, null, null).lookup("redeemapply")));
        view.getModel().setValue("org", null);
        assertTrue(view.lookup("redeemapply").isEmpty());
        assertTrue(view.getMessages().contains("请先选择赎回组织。"));
    }

    @Test
    void submittedBillShowsThePlanOfItsRevenueBill() {
        // The stored plan works out to 50000 × 3.6% × 92 / 360 = 460. Opening the submitted bill
        // shows it without marking the model as changed.
        Store.load(JSON.parseObject("{\"cim_redeem\": [{\"id\": 610, \"billstatus\": \"B\", \"org\": 10, \"finbillno\": 303, \"isrevenue\": true,"
                + " \"redeemway\": \"amount_redeem\", \"amount\": \"50000\", \"redeemdate\": \"2026-09-30\"}],"
                + " \"cim_revenue\": [{\"id\": 620, \"redeemid\": 610, \"revenueamount\": \"460\", \"entrys\": [{\"startdate\": \"2026-07-01\","
                + " \"enddate\": \"2026-09-30\", \"days\": 92, \"finamount\": \"50000\", \"eplanrevenue\": \"3.6\", \"convertdays\": 360, \"erevenueamount\": \"460\"}]}]}"));
        view = FormView.open("cim_redeem", param, 610L, null);
        assertAmount("460", value("revenueamount"));
        assertEquals(92, plan().get(0).getInt("days"));
        assertFalse(((kd.bos.entity.datamodel.AbstractFormDataModel) view.getModel()).isDataChanged());
    }
}
