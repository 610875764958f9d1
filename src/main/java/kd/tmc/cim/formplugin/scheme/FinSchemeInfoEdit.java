/*
 * Edit-form plugin for a wealth-management scheme entry, also used on other entities (it checks
 * for cim_finscheme and cim_finapply by entity name). It narrows four base-data pickers and routes
 * field edits from propertyChanged to handlers. Those handlers validate start, expiry and interest
 * dates and the term, keep amount, copies and unit net value consistent under copies redemption,
 * and switch required, enabled and visible fields by redemption way. All state lives in the form
 * model: handlers read fields, write derived values back, and most finish by recomputing
 * planamount through RedeemBillHelper.
 */
package kd.tmc.cim.formplugin.scheme;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.BonusWayEnum;
import kd.tmc.cim.common.enums.FinApplyTypeEnum;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.helper.FinSubscribeHelper;
import kd.tmc.cim.common.helper.RedeemBillHelper;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 理财方案分录编辑界面插件
 */
public class FinSchemeInfoEdit extends AbstractBillPlugIn implements BeforeF7SelectListener{

	/**
	 * Registers this plugin for the F7 events of productfactory, finaccountf7, settleaccount and
	 * product, the four cases beforeF7Select switches on. A field missing from the form would make
	 * getControl return nothing here.
	 */
	public void registerListener(EventObject e) {
		
		BasedataEdit productFactoryEdit = this.getControl("productfactory");
		productFactoryEdit.addBeforeF7SelectListener(this);
		
		BasedataEdit accountEdit = this.getControl("finaccountf7");
		accountEdit.addBeforeF7SelectListener(this);
		
		BasedataEdit settleAccount = this.getControl("settleaccount");
		settleAccount.addBeforeF7SelectListener(this);
		
		// click() acts only on finaccount; a click on s_entry reaches no branch of its own beyond
		// super.click.
		this.addClickListeners("finaccount", "s_entry");
		
		BasedataEdit product = this.getControl("product");
		product.addBeforeF7SelectListener(this);
	}
	
	/**
	 * Applies the redemption-way layout once data is bound. dataChanged is then reset because
	 * redeemWayChgEvt writes bonusway, buycopies, iopv or intdate through setValue, which would
	 * otherwise mark a freshly opened record as edited.
	 */
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 赎回方式变更事件
		redeemWayChgEvt();	
		
		// 设置数据模型改变为false
		this.getModel().setDataChanged(false);
	}
	
	/**
	 * The finaccount text field has no picker of its own, so clicking it clicks the paired
	 * finaccountf7 field to open that picker.
	 */
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if (StringUtils.equals(key, "finaccount")) {
			// 调用账号字段F7
			BasedataEdit finAccountF7 = this.getControl("finaccountf7");
			finAccountF7.click();
		}
	}
	
	/**
	 * Dispatches on the changed field name; names not listed are ignored. For term, valuedate and
	 * intdate the old value from the first change-set entry is passed on so an invalid edit can be
	 * rolled back.
	 */
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		String propName = args.getProperty().getName();
		switch(propName) {		
			case "redeemway": 
				// 赎回方式变更事件
				this.redeemWayChgEvt();
				// planamount is recomputed after the layout step, because that step may zero
				// copies and net value or reset intdate.
				this.callPlanAmount();	
				break;
			
			case "expiredate": 
				// 理财到期日变更事件
				this.expireDateChgEvt();
				break;
				
			case "iopv": 
				// 份额净值变更事件
				this.calByFinIopv();
				break;
				
			case "buycopies": 
				// 认购份额变更事件
				this.calByFinCopies();
				break;				
				
			case "product": 
				// 产品变更事件
				this.setColumnValueByProduct();
				break;	
			
			case "productfactory":
				// 发行机构变更事件 
				this.productFactoryChgEvt();
			    break;
			    
			case "term":
				// 期限变更事件
				this.termChgEvt((String)args.getChangeSet()[0].getOldValue());
				break;
			
			case "amount": 
				// 购买金额变更事件
				this.calByFinAmount();	
				// Copies, net value or amount are balanced first, so the plan amount is computed
				// from the updated fields.
				this.callPlanAmount();	
				break;
					
			case "valuedate":
				// 理财开始日变更事件
				this.valueDateChgEvt((Date)args.getChangeSet()[0].getOldValue());
				break;
				
			case "finapply":
				// 理财申请
				this.finapplyChgEvt();		
				break;	
			
			case "finaccountf7":
				// 账号字段值变更时，设置文本框的值
				DynamicObject finAccount = (DynamicObject) this.getModel().getValue("finaccountf7");
				String finAccountStr = "";
				if(EmptyUtil.isNoEmpty(finAccount)){
					finAccountStr = finAccount.getString("number");
					TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "finorginfo", finAccount.getDynamicObject("bank"));
				}
				TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "finaccount", finAccountStr);	
				break;	
				
			case "finaccount":
				// 账号字段值变更时，清空账号F7字段
				TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "finaccountf7", null);
				break;
				
			case "intdate":
				// 起息日变更事件
				intDateChgEvt((Date)args.getChangeSet()[0].getOldValue());
				break;
				
			case "planrevenue":
			// planrevenue and basis fall through to the same plan-amount recalculation.
			case "basis":
				// 预期收益率（%）变更事件，计算计划金额
				this.callPlanAmount();	
				break;
		
		} 
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String propName = event.getProperty().getName();
		// Assumes every handled picker is shown as a list, since the show parameter is cast to
		// ListShowParameter.
		List<QFilter> qFilters = ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().getQFilters();	
		switch(propName) {
			case "finaccountf7":
			case "settleaccount": 
				// 申购账户F7,结算账户添加过滤
				setBankAccountF7Filter(event);
				break;
			case "productfactory":
				// 校验投资品种必录
				if(!TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "investvarieties")) {
					event.setCancel(true);
					return;
				}
				
				// 产品厂家F7添加过滤条件
				DynamicObject investVarieties = (DynamicObject) this.getModel().getValue("investvarieties");
				qFilters.add(new QFilter("investvarieties", "=", investVarieties.getPkValue()));
				
				break;
			
			case "product":
				// 理财产品F7
				DynamicObject finOrg = (DynamicObject) this.getModel().getValue("finorginfo");
				FinSubscribeHelper.setProductFilter(event,finOrg);
				break;
		}
		
	}
	
	/**
	 * Limits account pickers to bank accounts of one organisation. On cim_finscheme the
	 * organisation comes from the linked finapply, and the picker is cancelled with a tip when
	 * there is none. On other entities the org field is read directly and must be set. The initial
	 * 0 is always overwritten before the filter is built.
	 */
	private void setBankAccountF7Filter(BeforeF7SelectEvent event) {
		// 获得组织
		long orgId = 0;
		// 理财方案
		if ("cim_finscheme".equals(this.getModel().getDataEntity().getDataEntityType().getName())) {
			DynamicObject finapply = (DynamicObject) this.getModel().getValue("finapply");
			if (EmptyUtil.isEmpty(finapply)) {
				event.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("请先选择理财申请。", "FinSchemeInfoEdit_2", "tmc-cim-formplugin", new Object[] {}));
				return;
			}
			orgId = finapply.getLong("org.id");
		} else {
			orgId = ((DynamicObject) this.getModel().getValue("org")).getLong("id");
		}
		List<QFilter> qFilters = ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().getQFilters();
		qFilters.add(TmcAccountHelper.getAccountBankFilterByOrg(orgId));		
	}
	
	/**
	 * 计算理财期限
	 */
	private void calcTerm() {
		// The term is written only when both dates are present; otherwise the old term stays. The
		// value is the year-month-day difference string from DateUtils.getDiff_ymd.
		DynamicObject scheme = this.getModel().getDataEntity();
		Date startDate = scheme.getDate("valuedate");
		Date expireDate = scheme.getDate("expiredate");
		// 判断开始日期是否为空
		if(EmptyUtil.isNoEmpty(startDate) && EmptyUtil.isNoEmpty(expireDate) ) {
			String term = DateUtils.getDiff_ymd(startDate, expireDate);
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "term", term);
		}
	}
	
	/**
	 * 赎回方式变更事件
	 */
	private void redeemWayChgEvt() {	
		// 处理赎回方式与分红方式
		String entityName = this.getModel().getDataEntity().getDynamicObjectType().getName();
		// On an application form marked as inquiry, nothing is adjusted. The Boolean cast requires
		// inquiry to hold a value on that entity.
		if(StringUtils.equals(entityName, "cim_finapply") && (boolean)this.getModel().getValue("inquiry")) {
			return;
		}
		
		String redeemWay = (String)this.getModel().getValue("redeemway");
		// amount_redeem maps to amount_bonus; any other value, including null, maps to
		// copies_bonus.
		String bonusWay = StringUtils.equals(redeemWay, RedeemWayEnum.amount_redeem.getValue()) ?
				BonusWayEnum.amount_bonus.getValue() : BonusWayEnum.copies_bonus.getValue();
		this.getModel().setValue("bonusway", bonusWay);
		
		// 处理投资份额与份额净值, 起息日
		if(StringUtils.equals(redeemWay, RedeemWayEnum.amount_redeem.getValue())) {
			// 设置是否必录
			TmcViewInputHelper.registerMustInput(this.getView(), false, new String[] {"buycopies","iopv"});

			TmcViewInputHelper.registerMustInput(this.getView(), true, new String[] {"planrevenue","intdate"});
						
			// 设置不可填与是否可见
			this.getView().setEnable(true, new String[] {"amount"});
			this.getView().setEnable(false, new String[] {"buycopies","iopv"});
			this.getView().setVisible(true, new String[] {"intdate"});
			
			// 设置值为0
			this.getModel().setValue("buycopies", 0);
			this.getModel().setValue("iopv", 0);
		}else {
			// 设置是否必录
			TmcViewInputHelper.registerMustInput(this.getView(), false, new String[] {"planrevenue","intdate"});
		
			// 设置不可填与是否可见
			this.getView().setEnable(true, new String[] {"buycopies","iopv"});	
			this.getView().setVisible(false, new String[] {"intdate"});
			
			// 设置值为空
			this.getModel().setValue("revenueproject", null);
			this.getModel().setValue("intdate", null);
		}
		
		// 新增时，起息日为理财开始日
		if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "intdate", 
					this.getModel().getValue("valuedate"));
		}
		
		// 处理项目是否可视
		initRevenueView();
		
	}
	
	/**
	 * 理财到期日变更事件，校验日期合理性
	 */
	private boolean checkExpireDate() {
		Date expireDate = (Date)this.getModel().getValue("expiredate");
		Date valueDate = (Date)this.getModel().getValue("valuedate");
				
		// 进行一次日期合理性校验
		if(EmptyUtil.isNoEmpty(expireDate) && EmptyUtil.isNoEmpty(valueDate) 
				&& valueDate.after(expireDate)) {
			this.getView().showTipNotification(ResManager.loadKDString("理财到期日必须大于等于理财开始日。", "FinApplySchemeBillEdit_1",
					"tmc-cim-formplugin", new Object[0]));
			// 清空值
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "expiredate", null);
			return false;
		}
		return true;
	}
	
	
	/**
	 * 校验正确的期限单位
	 * @param oldValue 
	 */
	private void checkTermIsRight(String oldValue) {
				
		// A term that fails TermHelper's format check is restored to its old value through
		// setValue, the normal change path, not the silent helper.
		String term = (String) this.getModel().getValue("term");
		boolean rightFormat =TermHelper.isRightFormat(getModel(), this.getView(), term);
		if(!rightFormat) {
			this.getModel().setValue("term", oldValue);
		}
		
	}
	
	/**
	 * 计算到期日
	 */
	private void calExpireDate() {
		// Derives expiredate from valuedate plus the term string. Nothing is written unless both
		// are present.
		DynamicObject scheme = this.getModel().getDataEntity();
		Date startDate = scheme.getDate("valuedate");
		String termStr = scheme.getString("term");
		
		if(EmptyUtil.isNoEmpty(startDate) && EmptyUtil.isNoEmpty(termStr)) {
			Date endDate = TermHelper.getDateByTerm(termStr, startDate);
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "expiredate", endDate);
		}
	}
	
	/**
	 * 通过资金计算份额：购买资金 = 份额净值 * 购买份额
	 */
	private void calByFinAmount() {
		// Runs only for copies redemption. When both amount and copies are present, the net value
		// is re-derived rather than the copies, e.g. amount 10000 and copies 8000 give iopv
		// 1.2500000000 (10 places, half up). Only when copies are empty does it derive copies from
		// amount and iopv.
		String redeemWay = (String)this.getModel().getValue("redeemway");
		// 如果赎回方式为按份赎回
		if(RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
			// 赎回金额 	
			BigDecimal amount = (BigDecimal)this.getModel().getValue("amount");
			BigDecimal buyCopies = (BigDecimal)this.getModel().getValue("buycopies");
			BigDecimal iopv = (BigDecimal)this.getModel().getValue("iopv");
			
			// 如果赎回金额与购买份额不为空，就计算份额净值
			if(!EmptyUtil.isAnyoneEmpty(amount,buyCopies)) {
				iopv = amount.divide(buyCopies, 10, RoundingMode.HALF_UP);
				TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "iopv", iopv);	
			
			}
			// 如果赎回金额与份额净值不为空，就计算购买份额
			else if(!EmptyUtil.isAnyoneEmpty(amount,iopv)) {
				buyCopies = amount.divide(iopv, 10, RoundingMode.HALF_UP);
				TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buycopies", buyCopies);	
			}
		
		}
	}
	
	/**
	 * 通过份额计算资金：购买资金 = 份额净值 * 购买份额
	 */
	private void calByFinCopies() {
		// Same priority as calByFinAmount: with amount and copies present, iopv = amount / copies.
		// Otherwise amount = iopv × copies, left unrounded, e.g. 1.25 × 8000 = 10000.00.
		String redeemWay = (String)this.getModel().getValue("redeemway");
		// 如果赎回方式为按份赎回
		if(RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
			// 赎回金额 	
			BigDecimal amount = (BigDecimal)this.getModel().getValue("amount");
			BigDecimal buyCopies = (BigDecimal)this.getModel().getValue("buycopies");
			BigDecimal iopv = (BigDecimal)this.getModel().getValue("iopv");
			
			// 如果赎回金额与购买份额不为空，就计算份额净值
			if(!EmptyUtil.isAnyoneEmpty(amount,buyCopies)) {
				iopv = amount.divide(buyCopies, 10, RoundingMode.HALF_UP);
				TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "iopv", iopv);		
			}
			
			// 如果购买份额与份额净值不为空，就计算赎回金额
			else if(!EmptyUtil.isAnyoneEmpty(buyCopies,iopv)) {
				amount = iopv.multiply(buyCopies);
				TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "amount", amount);		
			}
		}
	}
	
	/**
	 * 通过份额净值计算：购买资金 = 份额净值 * 购买份额
	 */
	private void calByFinIopv() {
		// A net-value edit re-derives copies when an amount exists, e.g. 10000 / 1.25 =
		// 8000.0000000000. Without an amount it derives amount = iopv × copies.
		String redeemWay = (String)this.getModel().getValue("redeemway");
		
		// 如果赎回方式为按份赎回
		if(RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {		
			// 赎回金额 	
			BigDecimal amount = (BigDecimal)this.getModel().getValue("amount");
			BigDecimal buyCopies = (BigDecimal)this.getModel().getValue("buycopies");
			BigDecimal iopv = (BigDecimal)this.getModel().getValue("iopv");
			
			// 如果赎回金额与份额净值不为空，就计算购买份额
			if(!EmptyUtil.isAnyoneEmpty(amount,iopv)) {
				buyCopies = amount.divide(iopv, 10, RoundingMode.HALF_UP);
				TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buycopies", buyCopies);		
			}
			// 如果购买份额与份额净值不为空，就计算购买金额
			else if(!EmptyUtil.isAnyoneEmpty(buyCopies,iopv)) {	
				amount = iopv.multiply(buyCopies);			
				TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "amount", amount);	
			}		
		}
	}
	
	/**
	 * 理财到期日变化事件
	 */
	private void expireDateChgEvt() {
		// The term is recalculated only when the dates pass the check. After a failed check
		// expiredate is cleared, so the interest-date check below sees null and is skipped.
		if(checkExpireDate()) {
			// 计算期限
			this.calcTerm();
		}	
		
		// 如果赎回方式是按资金赎回，起息日大于到期日
		Date expireDate = (Date) this.getModel().getValue("expiredate");
		// Under amount redemption, an intdate after the new expiry is moved back to valuedate
		// through setValue, so the intdate handler also runs.
		if(StringUtils.equals(RedeemWayEnum.amount_redeem.getValue(), (String)this.getModel().getValue("redeemway"))) {
			Date intDate = (Date) getModel().getValue("intdate");
			if (!EmptyUtil.isAnyoneEmpty(intDate, expireDate) && intDate.after(expireDate)) {
				
				getModel().setValue("intdate", getModel().getValue("valuedate"));
			}
		}
		// 计算计划金额
		this.callPlanAmount();
		
		
	}
	
	/**
	 * 理财开始日变化事件
	 * @param oldValue
	 */
	private void valueDateChgEvt(Date oldValue) {	
		
		// An empty start date returns at once, so the term and planamount are left as they were. A
		// start after the expiry is reverted to the old value, which may itself be null.
		Date valueDate = (Date)this.getModel().getValue("valuedate");
		// 开始日期为空，不校验
		if(EmptyUtil.isEmpty(valueDate)) {
			return;
		}	
		Date expireDate = (Date) this.getModel().getValue("expiredate");
		if(EmptyUtil.isNoEmpty(expireDate) && expireDate.before(valueDate)) {
			valueDate = oldValue;
			this.getView().showErrorNotification(ResManager.loadKDString("理财开始日不能大于理财到期日。", "FinSchemeInfoEdit_3",
					"tmc-cim-formplugin", new Object[0]));
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "valuedate",valueDate);
		}
		
		// 如果赎回方式是按资金赎回，起息日小于理财开始日的时候，更新起息日为理财开始日
		if(StringUtils.equals(RedeemWayEnum.amount_redeem.getValue(), (String)this.getModel().getValue("redeemway"))) {
			Date intDate = (Date) this.getModel().getValue("intdate");
			
			// The isNoEmpty guard is needed because valueDate may have been reverted to a null old
			// value. An empty intdate is filled with the start date even then.
			if(EmptyUtil.isEmpty(intDate) || (EmptyUtil.isNoEmpty(valueDate) && intDate.before(valueDate))) {
				this.getModel().setValue("intdate", valueDate);
			}	
			
		}
			
		// 计算期限
		this.calcTerm();
		
		// 计算计划金额
		this.callPlanAmount();
		
	}
	
	/**
	 * 初始化预期收益说明的可视性
	 */
	private void initRevenueView() {
		// revenueproject is shown and required only for amount redemption; for any other way it is
		// hidden and optional.
		String redeemWay = (String) this.getModel().getValue("redeemway");
		boolean isShow = StringUtils.equals(redeemWay, RedeemWayEnum.amount_redeem.getValue());
		this.getView().setVisible(isShow, new String[] {"revenueproject"});	
		// 设置预期收益说明是否必输
		TmcViewInputHelper.registerMustInput(this.getView(), isShow, new String[] {"revenueproject"});
	}
	
	/**
	 * 产品厂家的变化事件
	 */
	private void productFactoryChgEvt() {
		// 处理预期收益说明是否可视
		initRevenueView();
		// Without a manufacturer, basis is editable. With one, basis is locked and taken from the
		// manufacturer, or Actual_360 when the manufacturer has none.
		DynamicObject productFactory = (DynamicObject)this.getModel().getValue("productfactory");
		if (EmptyUtil.isEmpty(productFactory)) {
			this.getView().setEnable(true, new String[] { "basis" });
			return;
		}
		this.getView().setEnable(false, new String[] { "basis" });
		String basis = EmptyUtil.isNoEmpty(productFactory.getString("basis")) ? 
				productFactory.getString("basis") : BasisEnum.Actual_360.getValue();
		TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "basis", basis);
		// 根据产品厂家的收益类型设置赎回方式
		String profitType = productFactory.getString("profittype");		
		// 如果是赎回单直接已经默认了通过申请赎回方式
		if(EmptyUtil.isNoEmpty(this.getModel().getProperty("applytype")) 
				&& FinApplyTypeEnum.REDEEM.getValue().equals(this.getModel().getValue("applytype"))){ 
			return;
		}		
		// profittype "cash" selects amount_redeem; anything else, including empty, selects
		// copies_redeem. setValue is used so the redeemway case runs and relays out the form.
		String redeemWay = StringUtils.equals(profitType, "cash") ? "amount_redeem" : "copies_redeem";
		this.getModel().setValue("redeemway", redeemWay);
	}
	
	/**
	 * 期限变更事件
	 * @param oldValue 
	 */
	private void termChgEvt(String oldValue) {
		// 添加期限校验
		checkTermIsRight(oldValue);
		// 计算到期日
		calExpireDate();
		// 计算计划金额
		this.callPlanAmount();	
	}
	
	/**
	 * A change of application invalidates the chosen accounts, since the account filter depends on
	 * the application's organisation. currency follows the application, or is set to 0 when the
	 * application is cleared.
	 */
	private void finapplyChgEvt() {
		// 清空账号,基础资料字段
		TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "finaccountf7", 0);
		
		DynamicObject finapply = (DynamicObject) this.getModel().getValue("finapply");
		if (EmptyUtil.isEmpty(finapply)) {
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "currency", 0);
		} else {
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "currency", 
					finapply.getDynamicObject("currency").getPkValue());
		}
		
		this.getModel().setValue("finaccountf7", null);
		this.getModel().setValue("settleaccount", null);
	}
	
	/**
	 * 计算计划金额
	 */
	private void callPlanAmount() {
		// Wraps the model in ModelAgent for RedeemBillHelper and stores the result in planamount
		// without a further change event.
		BigDecimal planAmount = RedeemBillHelper.calPlanAmount(new ModelAgent(this.getModel()));
		TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "planamount", planAmount);
	}
	
	/**
	 * 起息日与理财开始日或理财到期日的逻辑校验
	 * @param oldValue
	 */
	private void intDateChgEvt(Date oldValue) {
		// Two checks, each restoring the old value with an error. Example: start 1 Mar, expiry 30
		// Jun, new intdate 15 Feb is rolled back. The second check tests the possibly restored
		// date, which may be null, hence its guard.
		Date intDate = (Date)this.getModel().getValue("intdate");
		// 起息日为空，不校验
		if(EmptyUtil.isEmpty(intDate)) {
			return;
		}	
		
		Date valueDate = (Date) this.getModel().getValue("valuedate");
		if(EmptyUtil.isNoEmpty(valueDate) && intDate.before(valueDate)) {
			intDate = oldValue;
			this.getView().showErrorNotification(ResManager.loadKDString("起息日不能小于理财开始日。", "FinSchemeInfoEdit_0",
					"tmc-cim-formplugin", new Object[0]));
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "intdate",intDate);
		}
		
		Date expireDate = (Date) this.getModel().getValue("expiredate");
		if(EmptyUtil.isNoEmpty(expireDate) && EmptyUtil.isNoEmpty(intDate) && intDate.after(expireDate)) {
			intDate = oldValue;
			this.getView().showErrorNotification(ResManager.loadKDString("起息日不能大于理财到期日。", "FinSchemeInfoEdit_4",
					"tmc-cim-formplugin", new Object[0]));
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "intdate",intDate);
		}
		callPlanAmount();
	}
	
	/**
	 * 根据理财产品设置字段信息
	 */
	private void setColumnValueByProduct() {
		// A cleared product makes revenuetype, planrevenue, floatplanrevenue and redeemway
		// editable again, but their values stay. Otherwise the product's values are copied in,
		// with its name going to name on cim_finscheme and to productname elsewhere.
		DynamicObject product = (DynamicObject) this.getModel().getValue("product");
		if(EmptyUtil.isEmpty(product)) {
			this.setColumnEnableWhenProductNull(Arrays.asList("revenuetype", "planrevenue", 
					"floatplanrevenue", "redeemway"));
			return;
		}
		
		// 设置产品编号，名称
		this.getModel().setValue("productno", product.getString("number"));
		String entityName = this.getModel().getDataEntityType().getName();
		if("cim_finscheme".equals(entityName)) {
			this.getModel().setValue("name", product.getString("name"));
		}else {
			this.getModel().setValue("productname", product.getString("name"));
		}
		// 设置币种
		this.getModel().setValue("currency",product.getDynamicObject("currency"));
		
		this.getModel().setValue("revenuetype", product.getString("revenuetype"));
		setColumnEnableByProduct(product, "revenuetype", "revenuetype");
		
		// 预期收益率单独处理
		this.getModel().setValue("planrevenue", FinSubscribeHelper.dealPlanRevenue(product.getString("planrevenue")));
		setColumnEnableByProduct(product, "planrevenue", "planrevenue");
		this.getModel().setValue("floatplanrevenue", product.getBigDecimal("floatplanrevenue"));
		setColumnEnableByProduct(product, "floatplanrevenue", "floatplanrevenue");
		
		String buyway = product.getString("buyway");
		// buyway is copied only when it equals one of the two redemption ways; setValue then fires
		// the redeemway handler.
		if(StringUtils.equals(RedeemWayEnum.amount_redeem.getValue(), buyway) 
				|| StringUtils.equals(RedeemWayEnum.copies_redeem.getValue(), buyway)) {
			this.getModel().setValue("redeemway", buyway);
		}
		
		// Locking checks only that buyway is non-empty. A buyway matching neither way still locks
		// redeemway without changing its value.
		setColumnEnableByProduct(product,"buyway","redeemway");
		
	}
	
	/**
	 * 当产品为空时， 所有的值都可编辑
	 * @param feilds
	 */
	private void setColumnEnableWhenProductNull(List<String> feilds) {
		// Enables each listed field in its own setEnable call.
		feilds.stream().forEach(r -> this.getView().setEnable(Boolean.TRUE, new String[] {r}));
	}
	
	/**
	 * 设置相应的列是否可编辑
	 * @param product
	 * @param productField
	 * @param applyField
	 */
	private void setColumnEnableByProduct(DynamicObject product, String productField,String applyField) {
		// 产品为空，可编辑
		if(EmptyUtil.isEmpty(product)) {
			this.getView().setEnable(Boolean.TRUE, new String[] {applyField});
			return ;
		}
		// 产品不是空，根据指定值进行设置
		this.getView().setEnable(Boolean.valueOf(EmptyUtil.isEmpty(product.get(productField))), new String[] {applyField});	
	}
	
	
	
}
