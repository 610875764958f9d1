/*
 * Covers list and home-card forms that only show rows of the orgs the user is granted: the draw
 * list with its org column filter, the expiry warning cards, the pie cards and the Qing data
 * cards. Rows come from the JSON data loaded for each test. Some tests change single records
 * through Store.find, or add records with Store.load, before opening a card, and the card then
 * reflects those changes.
 */
package kd.tmc.cim.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.form.FormShowParameter;
import kd.bos.form.chart.PieChart;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * The org-limited bill list and the home cards.
 */
class HomeAndListTest extends HostTest {

    @Test
    void drawListShowsBillsOfGrantedOrgsAndOrgColumnListsGrantedOrgs() {
        // The limit to granted orgs 10 and 20 applies to a draw call made with an app id.
        param.getCustomParams().put("bos_call_source_type", "botp_draw");
        assertEquals(Arrays.asList(601L, 602L), ids(FormView.openList("cim_redeem", param, new ArrayList<>())));
        assertEquals(Arrays.asList(10L, 20L), ids(FormView.columnFilter("cim_redeem", param, "org.name")));
    }

    @Test
    void listIsNotRestrictedWithOrgFilterWithoutAppIdOrOutsideDraw() {
        param.getCustomParams().put("bos_call_source_type", "botp_draw");
        // A filter the caller already gives on org 30 is kept as it is, which returns bill 603.
        List<QFilter> orgFilter = new ArrayList<>(Arrays.asList(new QFilter("org.id", "=", 30L)));
        assertEquals(Arrays.asList(603L), ids(FormView.openList("cim_redeem", param, orgFilter)));
        // With no app id, or with no draw source, the list and the column filter both return all
        // three bills.
        FormShowParameter noApp = new FormShowParameter();
        noApp.getCustomParams().put("bos_call_source_type", "botp_draw");
        assertEquals(3, FormView.openList("cim_redeem", noApp, new ArrayList<>()).size());
        assertEquals(3, FormView.openList("cim_redeem", new FormShowParameter(), new ArrayList<>()).size());
        assertEquals(3, FormView.columnFilter("cim_redeem", noApp, "org.name").size());
    }

    /**
     * Opens a card and collects one field from each row of its entryentity.
     */
    private List<Object> cardRows(String card, String field) {
        FormView view = FormView.open(card, param, null, null);
        return view.getModel().getEntryEntity("entryentity").stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    @Test
    void depositExpiryCardListsAuditedLiveDepositsOfGrantedOrgsExpiringWithin30DaysEarliestFirst() {
        // A deposit due today+30 is still listed and one due today+31 is not, so the window
        // includes day 30. Rows are ordered by expiry, today before today+30. Deposit 702 is
        // dropped because its business status is subscribe_end.
        assertEquals(Arrays.asList("DP-003", "DP-001"), cardRows("cim_depositwarncard", "billno"));
        Store.find("cim_deposit", 701L).set("expiredate", "today+30");
        Store.find("cim_deposit", 703L).set("expiredate", "today+31");
        Store.find("cim_deposit", 704L).set("expiredate", "today");
        Store.find("cim_deposit", 702L).set("expiredate", "today+1");
        Store.find("cim_deposit", 702L).set("bizstatus", "subscribe_end");
        assertEquals(Arrays.asList("DP-004", "DP-001"), cardRows("cim_depositwarncard", "billno"));
    }

    @Test
    void subscriptionExpiryCardSkipsEndedSubscriptions() {
        assertEquals(Arrays.asList("FS-003", "FS-001"), cardRows("cim_finsubwarncard", "billno"));
        // Setting subscription 303 to status B removes it from the warning card.
        Store.find("cim_finsubscribe", 303L).set("billstatus", "B");
        assertEquals(Arrays.asList("FS-001"), cardRows("cim_finsubwarncard", "billno"));
    }

    /**
     * Returns the first series of the pie as text in the form label=amount.
     */
    private String chart(String card) {
        PieChart chart = FormView.open(card, param, null, null).getControl("piechartap");
        return chart.getSeries().get(0).getData().toString();
    }

    @Test
    void depositPieSumsBaseCurrencyAmountsByBankCategoryOrInstitution() {
        // Amounts are summed per institution, and the Other slice stays 0 when there is nothing
        // left over.
        assertEquals("[海通证券营业部=2130000, 工商银行=1400000, 其它=0]", chart("cim_depositpiecard"));
    }

    @Test
    void depositPieKeepsLargestEightSlicesAndSumsTheRestIntoOther() {
        // Builds nine institutions, 1001 to 1009, and nine audited deposits of org 10 whose
        // remaining amounts are i × 100.
        StringBuilder data = new StringBuilder("{\"bd_finorginfo\": [");
        StringBuilder deposits = new StringBuilder("], \"cim_deposit\": [");
        for (int i = 1; i <= 9; i++) {
            data.append(i > 1 ? "," : "").append("{\"id\": ").append(1000 + i).append(", \"name\": \"机构").append(i).append("\"}");
            deposits.append(i > 1 ? "," : "").append("{\"id\": ").append(2000 + i).append(", \"billstatus\": \"C\", \"bizstatus\": \"subscribe_done\", \"org\": 10,")
                    .append(" \"currency\": 1, \"investvarieties\": 71, \"finorginfo\": ").append(1000 + i).append(", \"surplusamount\": ").append(i * 100).append("}");
        }
        Store.load(JSON.parseObject(data.append(deposits).append("]}").toString()));
        // The two existing slices plus 900 down to 400 make eight slices. The remaining 300 + 200
        // + 100 = 600 go into Other.
        assertEquals("[海通证券营业部=2130000, 工商银行=1400000, 机构9=900, 机构8=800, 机构7=700, 机构6=600, 机构5=500, 机构4=400, 其它=600]",
                chart("cim_depositpiecard"));
    }

    @Test
    void noticeDepositPieCountsNoticeDeposits() {
        assertEquals("[工商银行=200000, 海通证券营业部=56800, 其它=0]", chart("cim_noticepiecard"));
    }

    /**
     * The first plugin acts as the Qing provider. Its meta lists institution and remaining amount,
     * page 1 returns the data indexes and page 2 returns null. Firing linkage with id 701 opens
     * the linked form in a new tab, passing that id.
     */
    private void assertQingCard(String card, String linked) {
        FormView view = FormView.open(card, param, null, null);
        IQingDataProvider provider = (IQingDataProvider) view.getPlugins().get(0);
        assertTrue(provider.getMeta("ds").toString().contains(card + ".finorginfo(存款机构, type 1), " + card + ".surplusamount(剩余金额, type 2)"));
        assertEquals("dataindex {finorginfo=0, surplusamount=1}", provider.getData("ds", 1, 100).toString());
        assertNull(provider.getData("ds", 2, 100));
        assertTrue(provider.getLinkageInfo(view.getPageId(), "chart").get(0).toString()
                .contains("{\"AppId\":\"tmc\",\"FormId\":\"" + linked + "\",\"CtrKey\":\"chart\",\"PageId\":\"" + view.getPageId() + "\"} pk id"));
        provider.fireLinkageInfo(Arrays.asList("701"), view.getPageId(), linked, "cim");
        FormShowParameter opened = view.getShownForms().get(0);
        assertEquals(linked + " MainNewTabPage [701]", opened.getFormId() + " " + opened.getOpenStyle().getShowType() + " " + opened.getCustomParams().get("id"));
    }

    @Test
    void depositQingCardAnswersMetaDataLinkageAndOpensTheDepositList() {
        assertQingCard("cim_depositqingcard", "cim_deposit");
    }

    @Test
    void noticeDepositQingCardLinksToNoticeDeposits() {
        assertQingCard("cim_noticeqingcard", "cim_noticedeposit");
    }
}
