/*
 * Configures the expiry warning for financial subscription bills (entity cim_finsubscribe) through
 * the same AbstractExpireWarnPlugin overrides as the deposit warning. This plugin selects
 * valuedate instead of intdate, and filters on finservicestatus by exclusion rather than by a list
 * of allowed values.
 */
package kd.tmc.cim.formplugin.home;

import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

/**
 * @Description	理财认购到期预警
 */
public class CimFinsubExpireWarnPlugin extends AbstractExpireWarnPlugin {

	private static final String SELECT_FIELD = "org,billno,finorginfo,amount,valuedate,expiredate,currency,id";

	public static final String ENTITY_NAME = "cim_finsubscribe";

	@Override
	public String getExpireDateFieldName() {
		return "expiredate";
	}

	@Override
	public String getSelectedField() {
		return SELECT_FIELD;
	}

	@Override
	public String getEntityName() {
		return ENTITY_NAME;
	}

	@Override
	public QFilter getCustomFilter() {
		// Unlike the deposit filter, this one keeps every audited bill except those whose
		// finservicestatus is ended or failed. Any newly added status therefore stays included by
		// default.
		QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()).and(new QFilter("finservicestatus", "not in", Arrays.asList(FinServiceStatusEnum.subscribe_end.getValue(),
				FinServiceStatusEnum.subscribe_fail.getValue())));
		//只查授权组织
		String appId = this.getView().getFormShowParameter().getAppId();
		// Org authorization is checked against this plugin's own entity name, so the allowed orgs
		// can differ from those for deposits.
		List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, ENTITY_NAME, "47150e89000000ac");
		filter.and(new QFilter("org", "in", orgIds));
		return filter;
	}
}
