/*
 * Exercises how the financial scheme form links its fields. Each userSet triggers the form's
 * change handling, and the test then checks derived values, enable, visible and must-input states,
 * lookups and messages. Inputs are set in a deliberate order because values such as the interest
 * date or the planned amount are only derived once the fields they depend on are filled.
 */
package kd.tmc.cim.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;

/**
 * The financial scheme form.
 */
class FinSchemeEditTest extends HostTest {

    private FormView view;

    private Object value(String key) {
        return view.getModel().getValue(key);
    }

    private FormView scheme() {
        view = FormView.open("cim_finscheme", param, null, null);
        return view;
    }

    @Test
    void redeemWaySetsBonusWayAndFieldStates() {
        // The default redeem way gives copies_bonus and hides intdate. Amount redemption makes
        // intdate mandatory, defaults it to the start date and disables buycopies.
        scheme();
        assertEquals("copies_bonus", value("bonusway"));
        assertEquals(false, view.getState("visible", "intdate"));
        view.userSet("valuedate", "2026-01-01");
        view.userSet("redeemway", "amount_redeem");
        assertEquals("amount_bonus", value("bonusway"));
        assertEquals(false, view.getState("enable", "buycopies"));
        assertEquals(true, view.getState("must input", "intdate"));
        assertEquals(date("2026-01-01"), value("intdate"));
    }

    @Test
    void termAndExpiryDateDeriveEachOtherAndBadTermIsRestored() {
        scheme();
        view.userSet("valuedate", "2026-01-01");
        // 2026-01-01 plus 1y2m gives 2027-03-01. Going back the other way, an expiry of 2027-07-16
        // turns into the term 1y6m15d.
        view.userSet("term", "1y2m");
        assertEquals(date("2027-03-01"), value("expiredate"));
        view.userSet("expiredate", "2027-07-16");
        assertEquals("1y6m15d", value("term"));
        // An unparsable term is refused, and the last valid term comes back.
        view.userSet("term", "abc");
        assertEquals("期限格式不正确，请按“1y2m3d”的格式输入。", view.getMessages().get(0));
        assertEquals("1y6m15d", value("term"));
    }

    @Test
    void copiesRedemptionDerivesIopvCopiesAndAmount() {
        scheme();
        view.userSet("redeemway", "copies_redeem");
        // Copies are amount over unit value, 1000 / 2 = 500. Changing the copies recomputes the
        // unit value, 1000 / 400 = 2.5.
        view.userSet("amount", "1000");
        view.userSet("iopv", "2");
        assertAmount("500", value("buycopies"));
        view.userSet("buycopies", "400");
        assertAmount("2.5", value("iopv"));
    }

    @Test
    void productFillsAndLocksFieldsAndFactorySetsBasisAndRedeemWay() {
        scheme();
        // Product 91 fills its fields and locks amount_redeem. Product 92 sets a planned revenue
        // of 0 and leaves revenuetype editable.
        view.userSet("product", 91);
        assertEquals("P001", value("productno"));
        assertEquals("稳健理财一号", value("name"));
        assertEquals(1L, ((DynamicObject) value("currency")).getPkValue());
        assertAmount("3.65", value("planrevenue"));
        assertEquals("amount_redeem", value("redeemway"));
        assertEquals(false, view.getState("enable", "redeemway"));
        view.userSet("product", 92);
        assertAmount("0", value("planrevenue"));
        assertEquals(true, view.getState("enable", "revenuetype"));
        // Factory 82 sets Actual_360 with copies redemption, and factory 81 sets Actual_365 and
        // locks the basis.
        view.userSet("productfactory", 82);
        assertEquals("Actual_360", value("basis"));
        assertEquals("copies_redeem", value("redeemway"));
        view.userSet("productfactory", 81);
        assertEquals("Actual_365", value("basis"));
        assertEquals(false, view.getState("enable", "basis"));
    }

    @Test
    void factoryLookupNeedsInvestmentVariety() {
        scheme();
        // The factory lookup is empty until an investment variety is chosen. Variety 73 then
        // offers 81 and 82.
        assertTrue(view.lookup("productfactory").isEmpty());
        view.userSet("investvarieties", 73);
        assertEquals(Arrays.asList(81L, 82L), ids(view.lookup("productfactory")));
        assertEquals(Arrays.asList(91L), ids(view.lookup("product").subList(0, 1)));
    }

    @Test
    void dateChecksRevertWithTips() {
        scheme();
        view.userSet("redeemway", "amount_redeem");
        view.userSet("valuedate", "2026-01-01");
        // Each rejected date is undone in a different way: the expiry date is cleared, the
        // interest date is reset to the start date, and the start date goes back to its previous
        // value.
        view.userSet("expiredate", "2025-12-01");
        assertEquals("理财到期日必须大于等于理财开始日。", view.getMessages().get(0));
        assertNull(value("expiredate"));
        view.userSet("intdate", "2025-12-15");
        assertEquals("起息日不能小于理财开始日。", view.getMessages().get(1));
        assertEquals(date("2026-01-01"), value("intdate"));
        view.userSet("expiredate", "2026-12-31");
        view.userSet("valuedate", "2027-01-05");
        assertEquals("理财开始日不能大于理财到期日。", view.getMessages().get(2));
        assertEquals(date("2026-01-01"), value("valuedate"));
    }

    @Test
    void accountLookupNeedsApplyAndListsItsOrgsAccountsThenFillsNumberAndInstitution() {
        scheme();
        // Asking for an account before choosing an apply only gives a message. Apply 402 then sets
        // the currency and limits the accounts to 501 and 503.
        view.click("finaccount");
        assertEquals("请先选择理财申请。", view.getMessages().get(0));
        view.userSet("finapply", 402);
        assertEquals(1L, ((DynamicObject) value("currency")).getPkValue());
        assertEquals(Arrays.asList(501L, 503L), ids(view.lookup("finaccountf7")));
        view.userSet("finaccountf7", 501);
        assertEquals("6222001", value("finaccount"));
        assertEquals(61L, ((DynamicObject) value("finorginfo")).getPkValue());
        // Typing a different account number clears the account picked from the lookup.
        view.userSet("finaccount", "999");
        assertNull(value("finaccountf7"));
    }

    @Test
    void plannedAmountFollowsEachInput() {
        scheme();
        view.userSet("valuedate", "2026-01-01");
        view.userSet("redeemway", "amount_redeem");
        view.userSet("basis", "Actual_365");
        view.userSet("planrevenue", "3.65");
        view.userSet("amount", "100000");
        view.userSet("term", "1y");
        // 100000 × 3.65% × 365 / 365 = 3650. With an interest date of 2026-07-01 there are 184
        // days left to 2027-01-01, which gives 1840. Copies redemption sets the amount back to 0.
        assertAmount("3650", value("planamount"));
        view.userSet("intdate", "2026-07-01");
        assertAmount("1840", value("planamount"));
        view.userSet("redeemway", "copies_redeem");
        assertAmount("0", value("planamount"));
    }
}
