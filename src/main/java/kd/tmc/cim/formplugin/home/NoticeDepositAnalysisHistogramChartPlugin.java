/*
 * Builds a pie chart of the remaining amount of notice deposits, grouped by deposit institution:
 * the bank category name when one exists and the institution type number is FI-014, otherwise the
 * institution name. When a new data model is created, refreshChart calls selectData, which queries
 * audited, subscribed deposits for the organizations the user is authorized for. It converts each
 * amount into the current organization's base currency through an exchange-rate join and sums the
 * results per institution. refreshChart then sorts these sums in descending order, keeps the top
 * eight as slices and folds the rest into a trailing "other" slice.
 */
package kd.tmc.cim.formplugin.home;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.ChartType;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * description:通知存款剩余金额饼图
 */
public class NoticeDepositAnalysisHistogramChartPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(NoticeDepositAnalysisHistogramChartPlugin.class);
    private static final String CHART_PROP = "piechartap";//图标控件
    //要展示的存款信息字段 机构可能为银行类别也可能为金融机构名称
    private static final String NOTICE_DEPOSIT_PROPS =
            "case when finorginfo.bank_cate.name is not null and finorginfo.finorgtype.number = 'FI-014' then finorginfo.bank_cate.name else finorginfo.name end as finorginfomain,"
                    + "surplusamount,"
                    + "currency";
    /**
     * Columns kept after the join; gsurplusamount is the remaining amount times the matched rate,
     * e.g. 1000 at rate 7.1 gives 7100.
     */
    private static final String NOTICE_DEPOSIT_COLUMNS = "finorginfomain,surplusamount,currency,exchrate,surplusamount*exchrate as gsurplusamount";
    //固定展示数据SIZE+“其他”
    private static final int SIZE = 8;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // refreshChart is only reached from here, so the chart is built once when the data model
        // is created.
        this.refreshChart();
    }

    /**
     * 显示饼图
     */
    private void refreshChart() {
        //(1)统计各分类或每家银行的剩余金额
        Map<String, BigDecimal> map = selectData();
        // Null means the base currency is missing or conversion threw; empty means no matching
        // deposits; in both cases the chart keeps whatever it showed before and is not cleared.
        if (map == null || map.isEmpty())
            return;
        //(2)按金额降序排列
        List<Map.Entry<String, BigDecimal>> list = new ArrayList<>(map.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<String, BigDecimal>>() {
            @Override
            public int compare(Map.Entry<String, BigDecimal> o1, Map.Entry<String, BigDecimal> o2) {
                // Reversed operands give descending order; ties keep the TreeMap's key order
                // because Collections.sort is stable.
                return o2.getValue().compareTo(o1.getValue());
            }
        });
        //（3）将排序后的数据加入到饼图，如果超过SIZE剩余的加入其他
        List<ItemValue> sortList = new ArrayList<>(SIZE + 1);
        BigDecimal otherTotal = Constants.ZERO;
        for (int rowIdx = 0; rowIdx < list.size(); rowIdx++) {
            Map.Entry<String, BigDecimal> entry = list.get(rowIdx);
            // Example: with 11 institutions, the first 8 become slices and the amounts of the last
            // 3 are summed into otherTotal.
            if (rowIdx < SIZE) {
                sortList.add(new ItemValue(entry.getKey(), entry.getValue()));
            } else {
                otherTotal = otherTotal.add(entry.getValue());
            }
        }
        // The "other" slice is appended every time, with value zero when there are eight or fewer
        // institutions.
        sortList.add(new ItemValue(ResManager.loadKDString("其它", "NoticeDepositAnalysisHistogramChartPlugin_1", "tmc-cim-formplugin"), otherTotal));

        //(4)显示饼图
        PieChart chart = this.getControl(CHART_PROP);
        this.setTitle(chart);
        // Existing chart data is cleared before the new series is created and bound.
        chart.clearData();
        this.setData(chart, sortList);
    }

    /**
     * Configures layout rather than a title: fixed margins with extra right space for a scrollable
     * vertical legend anchored at the top right, plus tooltips.
     */
    private void setTitle(PieChart chart) {
        chart.setMargin(Position.left, "30px");
        chart.setMargin(Position.right, "120px");
        chart.setMargin(Position.top, "30px");
        chart.setMargin(Position.bottom, "30px");
        chart.setShowLegend(true);
        chart.setLegendPropValue("type", "scroll");
        chart.setLegendPropValue("orient", "vertical");
        chart.setLegendPropValue("right", 10);
        chart.setLegendPropValue("top", 20);
        chart.setLegendPropValue("bottom", 20);
        chart.setLegendVertical(true);
        chart.setLegendAlign(XAlign.right, YAlign.top);
        chart.setShowTooltip(true);
    }

    private void setData(PieChart chart, List<ItemValue> list) {

        // 饼图
        PieSeries pieSeries = createPieSeries(chart, ResManager.loadKDString("剩余金额", "NoticeDepositAnalysisHistogramChartPlugin_0", "tmc-cim-formplugin"));
        pieSeries.setData(list.toArray(new ItemValue[0]));
        chart.bindData(null);
    }

    private PieSeries createPieSeries(PieChart chart, String name) {
        PieSeries pieSeries = chart.createSeries(name);
        pieSeries.setType(ChartType.pie);
        pieSeries.setRadius("70%");
        pieSeries.setAnimationDuration(1500);
        //阴影效果
        Map<String, Object> itemStyle = new HashMap<>();
        itemStyle.put("shadowBlur", 10);
        itemStyle.put("shadowOffsetX", 0);
        itemStyle.put("shadowColor", "rgba(0, 0, 0, 0.5)");
        pieSeries.setPropValue("itemStyle", itemStyle);
        ArrayList<Object> list = new ArrayList<>();
        list.add("itemStyle");
        list.add("normal");
        list.add("color");
        pieSeries.addFuncPath(list);
        //不显示饼图外面的标签
        Label label = new Label();
        label.setShow(false);
        pieSeries.setLabel(label);
        return pieSeries;
    }

    //(1)统计各分类或每家银行的剩余金额
    private Map<String, BigDecimal> selectData() {
        //(1.1)计算当前用户要展示的剩余金额币种，组织本位币
        long currentOrgId = TmcOrgDataHelper.getCurrentOrgId();
        DynamicObject baseCurrency = TmcBusinessBaseHelper.getBaseCurrency(currentOrgId);
        if (EmptyUtil.isEmpty(baseCurrency)) {
            return null;//组织本位币为空，异常
        }
        long baseCurrencyId = baseCurrency.getLong("id");
        //(1.2)查询出所有通知存款数据
        DataSet noticeDepositDs = this.selectNoticeDepositBillList();//返回查询出来的存款数据
        try {
            //(1.3)查询所有收到款币种的汇率
            List<Long> currencyIdList = new ArrayList<>(10);
            // Reads from a copy so the original data set can still be joined below; the list gets
            // one currency id per deposit row, so duplicates are possible.
            noticeDepositDs.copy().iterator().forEachRemaining(v -> currencyIdList.add(v.getLong("currency")));
            DataSet exchangeRateDS = TmcBusinessBaseHelper.getExChangeDataSet(currencyIdList, baseCurrencyId,
                    currentOrgId, DateUtils.getCurrentDate(), true);
            // Exposes the rate under the name exchrate so the select in NOTICE_DEPOSIT_COLUMNS can
            // multiply by it.
            exchangeRateDS = exchangeRateDS.addField("rate", "exchrate");
            //(1.4)将查询数据和汇率合并
            DataSet resultDS = noticeDepositDs.leftJoin(exchangeRateDS.copy()).on("currency", "tarcurrency").select(NOTICE_DEPOSIT_COLUMNS.split(",")).finish();
            //(1.5)按机构汇总折算后的剩余金额
            resultDS = resultDS.copy().groupBy(new String[]{"finorginfomain"}).sum("gsurplusamount").finish();
            //(1.6)将汇率转换后的数据转换成Map
            Map<String, BigDecimal> map = new TreeMap<>();
            for (Row noticeDepositDatum : resultDS.copy()) {
                String finOrgInfoMain = noticeDepositDatum.getString("finorginfomain");
                BigDecimal surplusAmount = noticeDepositDatum.getBigDecimal("gsurplusamount");
                // A missing institution name becomes an empty key and a missing sum becomes zero;
                // sums are rounded half up to 6 decimals, e.g. 12.3456785 becomes 12.345679.
                map.put(EmptyUtil.isEmpty(finOrgInfoMain) ? "" : finOrgInfoMain, EmptyUtil.isEmpty(surplusAmount) ? BigDecimal.ZERO : surplusAmount.setScale(6, BigDecimal.ROUND_HALF_UP));
            }
            return map;
        } catch (Exception e) {
            // Failures in the rate lookup, join or grouping are logged and reported as null, which
            // refreshChart treats as no data.
            logger.error("获取汇率转换异常:", e);
            return null;
        }
    }

    //查询通知存款数据的dataset
    private DataSet selectNoticeDepositBillList() {
        // Deposits must be audited, fully or partly subscribed, of the notice investment type, and
        // belong to an authorized organization.
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());//审核完成
        qFilter.and(new QFilter("bizstatus", "in", Arrays.asList(FinServiceStatusEnum.subscribe_done.getValue(),
                FinServiceStatusEnum.subscribe_part.getValue())));
        qFilter.and(new QFilter("investvarieties.investtype", "=", InvestTypeEnum.notice.getValue()));
        String appId = this.getView().getFormShowParameter().getAppId();
        // Authorized organizations depend on the current user, this form's app id, the entity
        // cim_noticedeposit and the fixed id string passed here.
        List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "cim_noticedeposit", "47150e89000000ac");
        qFilter.and(new QFilter("org", "in", orgIds));
        // Selects the institution through the CASE expression, together with surplusamount and
        // currency, with no ordering.
        return QueryServiceHelper.queryDataSet("noticeDeposit", "cim_noticedeposit", NOTICE_DEPOSIT_PROPS, qFilter.toArray(), null);
    }
}
