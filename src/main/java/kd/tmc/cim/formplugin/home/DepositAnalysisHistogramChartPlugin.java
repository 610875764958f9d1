/*
 * Shows a pie chart of remaining fixed-income deposit amounts per institution when the form's data
 * is created. selectData queries the authorized audited deposits and converts each amount to the
 * current org's base currency at today's rate. It then sums the converted amounts per institution
 * into a map. refreshChart sorts that map by amount and keeps the eight largest entries plus an
 * "other" slice, then hands the slices to setTitle, setData and createPieSeries to draw them.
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
import java.util.Map.Entry;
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
 * 存款业务统计图表(饼图)
 *
 */
public class DepositAnalysisHistogramChartPlugin extends AbstractFormPlugin {
	private static final Log logger = LogFactory.getLog(DepositAnalysisHistogramChartPlugin.class);

	/**
	 * 图表控件
	 */
	private static final String CHART_PROP = "piechartap";

	/**
	 * Computes the grouping key finorginfomain. When the institution's type number is 'FI-014' and
	 * it has a bank category name, bills are grouped under that category name; otherwise they are
	 * grouped under the institution's own name.
	 */
	private static final String DEPOSIT_PROPS = "case when finorginfo.bank_cate.name is not null and " +
			"finorginfo.finorgtype.number = 'FI-014' then finorginfo.bank_cate.name else finorginfo.name end as finorginfomain,surplusamount,currency";

	/**
	 * Output columns after the rate join. gsurplusamount is the remaining amount times the rate,
	 * which is the base-currency value that gets summed and charted.
	 */
	private static final String DEPOSIT_COLUMNS = "finorginfomain,surplusamount,currency,exchrate,surplusamount*exchrate as gsurplusamount";
	/**
	 * 取前8条数据绘图，第9条数据为前8条之后的合计，即表示前8条以外的合计。
	 */
	private static final int SIZE = 8;

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The chart is drawn only here, once, when the form's data is created.
		refreshChart();
	}

	/**
	 * 刷新图表
	 */
	private void refreshChart() {
		Map<String, BigDecimal> map = selectData();
		// selectData returns null when there is no base currency or the query failed, and an empty
		// map when no bill matches. In both cases the chart is left untouched.
		if (map == null || map.isEmpty()) {
			return;
		}
		// 计算前SIZE条数据以及其它的合计
		List<Entry<String, BigDecimal>> list = new ArrayList<>(map.entrySet());
		// 按照金额降序排序
		Collections.sort(list, new Comparator<Entry<String, BigDecimal>>() {
			@Override
			public int compare(Entry<String, BigDecimal> o1, Entry<String, BigDecimal> o2) {
				return o2.getValue().compareTo(o1.getValue());
			}

		});
		List<ItemValue> sortList = new ArrayList<>(SIZE + 1);
		// 其它合计
		BigDecimal otherTotal = Constants.ZERO;
		// Example: with 11 institutions, ranks 1–8 each become a slice and ranks 9–11 are summed
		// into otherTotal.
		for (int rowIdx = 0; rowIdx < list.size(); rowIdx++) {
			Entry<String, BigDecimal> entry = list.get(rowIdx);
			if (rowIdx < SIZE) {
				sortList.add(new ItemValue(entry.getKey(), entry.getValue()));
			} else {
				otherTotal = otherTotal.add(entry.getValue());
			}
		}
		// The "other" slice is always appended. With eight or fewer institutions it is still
		// added, with value zero.
		sortList.add(new ItemValue(ResManager.loadKDString("其它", "DepositAnalysisHistogramChartPlugin_1", "tmc-cim-formplugin"), otherTotal));
		PieChart chart = getControl(CHART_PROP);
		// 设置标题
		setTitle(chart);
		// Old series are cleared before the new one is created, so a redraw does not stack series.
		chart.clearData();
		// 设置数据
		setData(chart, sortList);
	}

	/**
	 * 设置标题
	 *
	 * @param chart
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

	/**
	 * 设置数据,绘制图表
	 *
	 * @param chart
	 * @param list
	 */
	private void setData(PieChart chart, List<ItemValue> list) {
		PieSeries pieSeries = createPieSeries(chart, ResManager.loadKDString("剩余金额", "DepositAnalysisHistogramChartPlugin_0", "tmc-cim-formplugin"));
		pieSeries.setData(list.toArray(new ItemValue[0]));
		// Binds the configured series to the chart control on the client.
		chart.bindData(null);
	}

	private PieSeries createPieSeries(PieChart chart, String name) {
		PieSeries pieSeries = chart.createSeries(name);
		pieSeries.setType(ChartType.pie);
		pieSeries.setRadius("70%");
		pieSeries.setAnimationDuration(1500);
		// 设置阴影样式来加强立体感
		Map<String, Object> itemStyle = new HashMap<>();
		// 模糊大小
		itemStyle.put("shadowBlur", 10);
		// 水平偏移
		itemStyle.put("shadowOffsetX", 0);
		// 阴影颜色
		itemStyle.put("shadowColor", "rgba(0, 0, 0, 0.5)");
		pieSeries.setPropValue("itemStyle", itemStyle);
		// 动态为每个扇形设置不同的颜色
		ArrayList<Object> list = new ArrayList<>();
		list.add("itemStyle");
		list.add("normal");
		list.add("color");
		// Registers the path itemStyle.normal.color on the series; the comment above states this
		// is what gives each slice its own color.
		pieSeries.addFuncPath(list);
		Label label = new Label();
		// 标签显示
		label.setShow(false);
		pieSeries.setLabel(label);
		return pieSeries;
	}

	private Map<String, BigDecimal> selectData() {
		// The current org decides both the base currency and the org used for the exchange-rate
		// lookup.
		long currentOrgId = TmcOrgDataHelper.getCurrentOrgId();
		// 获取本位币
		DynamicObject baseCurrency = TmcBusinessBaseHelper.getBaseCurrency(currentOrgId);
		if (EmptyUtil.isEmpty(baseCurrency)) {
			return null;
		}
		long baseCurrencyId = baseCurrency.getLong("id");
		DataSet depositDs = selectDepositBillList();

		try {
			List<Long> currencyIdList = new ArrayList<>(10);
			// Iterates a copy so that depositDs stays available for the join below. The list gets
			// one currency id per bill, so duplicates are possible.
			depositDs.copy().iterator().forEachRemaining(v -> currencyIdList.add(v.getLong("currency")));
			DataSet exchangeRateDS = TmcBusinessBaseHelper.getExChangeDataSet(currencyIdList, baseCurrencyId, currentOrgId, DateUtils.getCurrentDate(), true);
			// Exposes the rate column under the name exchrate, which DEPOSIT_COLUMNS multiplies
			// by.
			exchangeRateDS = exchangeRateDS.addField("rate", "exchrate");
			// A left join keeps bills that have no matching rate row; they are matched on currency
			// = tarcurrency.
			DataSet resultDS = depositDs.leftJoin(exchangeRateDS.copy()).on("currency", "tarcurrency")
					.select(DEPOSIT_COLUMNS.split(",")).finish();
			// Sums the base-currency amounts per finorginfomain, so each institution or bank
			// category becomes one row.
			resultDS = resultDS.copy().groupBy(new String[]{"finorginfomain"})
					.sum("gsurplusamount").finish();
			Map<String, BigDecimal> map = new TreeMap<String, BigDecimal>();
			for (Row depositDatum : resultDS.copy()) {
				String finOrgInfoMain = depositDatum.getString("finorginfomain");
				BigDecimal surplusAmount = depositDatum.getBigDecimal("gsurplusamount");
				// A null institution name becomes the empty key, and a null sum becomes zero. Sums
				// are rounded half-up to 6 places, for example 1.2345675 becomes 1.234568.
				map.put(EmptyUtil.isEmpty(finOrgInfoMain) ? "" : finOrgInfoMain,
						EmptyUtil.isEmpty(surplusAmount) ? BigDecimal.ZERO : surplusAmount.setScale(6, BigDecimal.ROUND_HALF_UP));
			}
			return map;
		} catch (Exception e) {
			logger.error("获取汇率转换异常:", e);
		}
		return null;
	}

	/**
	 * 查询符合条件的单据
	 * @return
	 */
	private DataSet selectDepositBillList() {
		QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		// Only subscribed or partly subscribed bills count here. This is narrower than the four
		// statuses used by the deposit expiry warning.
		qFilter.and(new QFilter("bizstatus", "in", Arrays.asList(FinServiceStatusEnum.subscribe_done.getValue(), FinServiceStatusEnum.subscribe_part.getValue())));
		//定期存款（固收类）
		qFilter.and(new QFilter("investvarieties.investtype", "in", InvestTypeEnum.getFixedGroup()));
		//只查授权组织
		String appId = this.getView().getFormShowParameter().getAppId();
		List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "cim_deposit", "47150e89000000ac");
		qFilter.and(new QFilter("org", "in", orgIds));
		// Queries cim_deposit with DEPOSIT_PROPS, so each row already carries the computed
		// institution key, the remaining amount and the currency.
		return QueryServiceHelper.queryDataSet("deposit", "cim_deposit", DEPOSIT_PROPS, qFilter.toArray(), null);
	}
}
