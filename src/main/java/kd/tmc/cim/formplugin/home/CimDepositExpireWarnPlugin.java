/*
 * Configures the expiry warning for deposit bills (entity cim_deposit) by overriding
 * AbstractExpireWarnPlugin: it names the entity to read, the fields to select, expiredate as the
 * field that marks expiry, and an extra filter. The filter keeps audited bills in four business
 * statuses that belong to organizations the current user is authorized for.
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
 * @Description	存款到期预警
 */
public class CimDepositExpireWarnPlugin extends AbstractExpireWarnPlugin {

	private static final String SELECT_FIELD = "org,billno,finorginfo,amount,intdate,expiredate,currency,id";

	public static final String ENTITY_NAME = "cim_deposit";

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
		// Keeps only audited bills whose bizstatus is subscribing, subscribed, partly subscribed
		// or pledging. Bills in any other status never reach the warning.
		QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()).and(new QFilter("bizstatus", "in", Arrays.asList(FinServiceStatusEnum.subscribe_ing.getValue(),
				FinServiceStatusEnum.subscribe_done.getValue(), FinServiceStatusEnum.subscribe_part.getValue(), FinServiceStatusEnum.pledge_ing.getValue())));
		//只查授权组织
		String appId = this.getView().getFormShowParameter().getAppId();
		// The authorized org list depends on both the current user and the app the form was opened
		// from. The same deposit entity name and fixed id string are passed as in the other home
		// plugins.
		List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, ENTITY_NAME, "47150e89000000ac");
		// The org condition is added last, on top of the status conditions.
		filter.and(new QFilter("org", "in", orgIds));
		return filter;
	}
}
