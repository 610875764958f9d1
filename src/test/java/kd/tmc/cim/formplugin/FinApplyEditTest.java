/*
 * Drives the financial apply form the way a user would: it sets fields through userSet, then reads
 * back model values, control states and messages. Each test opens a fresh view on the data that
 * HostTest reloads, so a Store.find edit such as clearing an expiry date lasts only for that test.
 * The redemption helper opens a new bill, switches it to redeem and then picks a subscription, and
 * it has to keep that order because picking the subscription is what fills the redemption fields.
 */
package kd.tmc.cim.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.host.FormView;
import kd.bos.host.Store;

/**
 * The financial apply form, with FinApplyEdit and FinSchemeInfoEdit.
 */
class FinApplyEditTest extends HostTest {

    /**
     * The form being tested. redemption and some tests replace it, and value always reads from the
     * most recent view.
     */
    private FormView view;

    private Object value(String key) {
        return view.getModel().getValue(key);
    }

    /**
     * The apply type is set before the subscription because switching to another type clears
     * finsubscribe, as the second test shows.
     */
    private FormView redemption(long subscription) {
        view = FormView.open("cim_finapply", param, null, null);
        view.userSet("applytype", "redeem");
        view.userSet("finsubscribe", subscription);
        return view;
    }

    /**
     * The custom parameter supermarketid preselects product 91 on a new bill, and clearing the
     * product empties the amount tip again.
     */
    @Test
    void newBillTakesBaseCurrencyAndSupermarketProductWithShortNameAndAmountTipsThatGoWithTheProduct() {
        param.getCustomParams().put("supermarketid", 91L);
        view = FormView.open("cim_finapply", param, null, null);
        assertEquals(1L, ((DynamicObject) value("currency")).getPkValue());
        assertEquals(91L, ((DynamicObject) value("product")).getPkValue());
        assertEquals("稳健一号", value("productsimplename"));
        assertEquals("起购金额：10000，递增金额：1000", view.getState("tips", "amount"));
        assertEquals("P001", value("productno"));
        view.userSet("product", null);
        assertEquals("", view.getState("tips", "amount"));
    }

    @Test
    void applyTypeSwitchSetsMustInputAndPanelTitleAndSubscriptionIsClearedOutsideRedemption() {
        redemption(301);
        assertEquals(true, view.getState("must input", "finsubscribe"));
        assertEquals("理财申购信息", view.getState("text", "productinfo"));
        // Leaving redeem clears the chosen subscription and the remark that was built from it.
        view.userSet("applytype", "subscribe");
        assertNull(value("finsubscribe"));
        assertNull(value("remark"));
        assertEquals(false, view.getState("must input", "redemptiondate"));
        assertEquals("理财方案信息", view.getState("text", "productinfo"));
    }

    @Test
    void choosingSubscriptionFillsRedemptionFieldsRemarkAndPlannedAmount() {
        redemption(301);
        assertAmount("100000", value("redemptionamount"));
        assertEquals("【FS-001】赎回申请", value("remark"));
        assertEquals("稳健理财一号", value("productname"));
        assertEquals(date("2026-01-01"), value("valuedate"));
        assertEquals(91L, ((DynamicObject) value("product")).getPkValue());
        // The planned amount stays 0 until there is a redemption date. From 2026-01-01 to
        // 2026-06-30 is 180 days, and 100000 × 3.65% × 180 / 365 = 1800, which matches product
        // 91's 3.65% in the scheme test. Redeeming 40000 scales this to 720.
        assertAmount("0", value("planamount"));
        view.userSet("redemptiondate", "2026-06-30");
        assertAmount("1800", value("planamount"));
        view.userSet("redemptionamount", "40000");
        assertAmount("720", value("planamount"));
    }

    @Test
    void copiesRedemptionPricesCopiesAndRefusesTooManyCopiesAndEarlyDates() {
        redemption(302);
        assertAmount("1000", value("redemptioncopies"));
        assertAmount("1000", value("redemptionamount"));
        view.userSet("redemptioncopies", "400");
        view.userSet("redemptioniopv", "1.05");
        // The amount is copies times unit value: 400 × 1.05 = 420.
        assertAmount("420", value("redemptionamount"));
        // 1500 is more than the 1000 remaining copies, so the message is shown and the earlier 400
        // is put back.
        view.userSet("redemptioncopies", "1500");
        assertEquals("赎回份数不允许超过理财剩余份数，请重新输入。", view.getMessages().get(0));
        assertAmount("400", value("redemptioncopies"));
        // 2026-02-28 is rejected and cleared while 2026-03-01 is accepted, so subscription 302
        // starts on 2026-03-01 and the start day itself passes.
        view.userSet("redemptiondate", "2026-02-28");
        assertEquals("赎回日期必须大于等于理财开始日。", view.getMessages().get(1));
        assertNull(value("redemptiondate"));
        view.userSet("redemptiondate", "2026-03-01");
        assertEquals(date("2026-03-01"), value("redemptiondate"));
    }

    @Test
    void renewalIsAllowedOnlyOnTheLastRedemptionOfASubscriptionWithExpiry() {
        view = FormView.open("cim_finapply", param, null, null);
        // With no subscription chosen, the renewal switch is refused and set back to false.
        view.userSet("isrenewal", true);
        assertEquals("请先填写：finsubscribe。", view.getMessages().get(0));
        assertEquals(false, value("isrenewal"));
        redemption(301);
        // The message is read at index 0 again because redemption opened a new view, which has its
        // own message list.
        view.userSet("redemptionamount", "40000");
        view.userSet("isrenewal", true);
        assertEquals("请在最后一次赎回时开启理财续期。", view.getMessages().get(0));
        view.userSet("redemptionamount", "100000");
        view.userSet("isrenewal", true);
        assertEquals(true, value("isrenewal"));
        // Store edits only reach views opened after them, so the subscription is changed before
        // redemption(302) reopens the form.
        Store.find("cim_finsubscribe", 302L).set("expiredate", null);
        redemption(302);
        view.userSet("isrenewal", true);
        assertEquals("申购单的到期日为空时，不允许打开“理财续期”。", view.getMessages().get(0));
    }

    @Test
    void inquiryBillLoadsItsSchemeCardsAndCardProductFillsCardAndLocksCurrency() {
        // Passing 402 as the third argument loads the existing bill. The next test passes it as
        // the fourth argument, which copies the bill instead.
        view = FormView.open("cim_finapply", param, 402L, null);
        DynamicObject card = view.getModel().getEntryEntity("s_entry").get(0);
        assertEquals("SC-001", card.getString("s_number"));
        assertTrue(card.getBoolean("selecttag"));
        DynamicObject scheme = card.getDynamicObjectCollection("c_entry").get(0);
        assertEquals("保本", scheme.getString("c_explain"));
        assertEquals(date("2027-01-01"), scheme.getDate("c_expiredate"));
        assertAmount("1825", scheme.getBigDecimal("c_planamount"));
        assertEquals(Arrays.asList(91L), ids(view.lookup("c_product")));
        view.userSet("c_product", 92, 0, 0);
        assertEquals("P002", scheme.getString("c_productno"));
        assertEquals("copies_redeem", scheme.getString("c_redeemway"));
        assertAmount("0", scheme.get("c_planrevenue"));
        // Choosing a product on a scheme card disables the currency field.
        assertEquals(false, view.getState("enable", "currency"));
        view.invokeOperation("submit");
        // Submit writes billstatus B to the store and leaves the model marked as unchanged.
        assertEquals("B", Store.find("cim_finapply", 402L).getString("billstatus"));
        assertFalse(((AbstractFormDataModel) view.getModel()).isDataChanged());
    }

    @Test
    void inquirySubmitWithoutSchemesIsCancelledAndCopyDropsSchemes() {
        view = FormView.open("cim_finapply", param, null, null);
        view.userSet("inquiry", true);
        assertFalse(view.invokeOperation("submit").isSuccess());
        assertEquals("请填写理财方案信息。", view.getMessages().get(0));
        // A copy of bill 402 starts with both the entry and the scheme-card entries empty.
        view = FormView.open("cim_finapply", param, null, 402L);
        assertTrue(view.getModel().getEntryEntity("entry").isEmpty());
        assertTrue(view.getModel().getEntryEntity("s_entry").isEmpty());
    }

    @Test
    void subscriptionLookupListsSubscriptionsOfTheBillsOrgAmongGrantedOrgs() {
        view = FormView.open("cim_finapply", param, null, null);
        assertEquals(Arrays.asList(301L, 302L), ids(view.lookup("finsubscribe")));
        // Moving the bill to org 30 empties the lookup, so the list follows the bill's org and not
        // the login org 10.
        view.getModel().setValue("org", 30L);
        assertTrue(view.lookup("finsubscribe").isEmpty());
    }
}
