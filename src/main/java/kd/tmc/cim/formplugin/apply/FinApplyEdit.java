/*
 * Drives the edit form of a bill that applies either to subscribe to a financial product or to
 * redeem an earlier subscription, reacting to form lifecycle events, field changes, lookups and
 * operations. Field edits arrive in propertyChanged, which dispatches by field name to handlers
 * that copy data from a chosen subscription bill or a scheme-card product into the model, switch
 * which fields are mandatory and recompute redemption and planned amounts. The "inquiry" flag and
 * "applytype" together decide the mandatory field sets and whether the scheme cards in "s_entry"
 * are rebuilt from the scheme ids held in "entry". beforeFieldPostBack rejects redemption copies
 * above the remaining copies and redemption dates before the value date before they reach the
 * model. beforeDoOperation stops a submit of an inquiry bill that has no scheme rows.
 */
package kd.tmc.cim.formplugin.apply;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.FinApplyTypeEnum;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.helper.FinSubscribeHelper;
import kd.tmc.cim.common.helper.RedeemBillHelper;
import kd.tmc.cim.common.helper.SuperMarketHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 理财申购/赎回申请单编辑插件
 */
public class FinApplyEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Registers this plugin as the lookup listener on both "finsubscribe" and "c_product", so that
     * beforeF7Select is called to narrow either list before it opens.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // F7过滤事件
        BasedataEdit finSubscribe = this.getControl("finsubscribe");
        finSubscribe.addBeforeF7SelectListener(this);

        BasedataEdit cproduct = this.getControl("c_product");
        cproduct.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Routes by field name: subscription lookups get the organisation and permission filters;
        // card product lookups are filtered by the helper using the institution currently in
        // "c_finorginfo", which is passed as it stands even when empty.
        String fieldName = evt.getProperty().getName();
        if ("finsubscribe".equals(fieldName)) {
            setFinSubscribeFilter(evt);
        } else if ("c_product".equals(fieldName)) {
            DynamicObject finOrg = (DynamicObject) this.getModel().getValue("c_finorginfo");
            FinSubscribeHelper.setProductFilter(evt, finOrg);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The order matters: the org's base currency is set first, then a product preset from
        // custom parameters, and only then is productChgEvt run, so that the product-derived
        // values are computed from the preset product.
        super.afterCreateNewData(e);
        this.initCurrency();
        this.setProduct();
        // 初始化产品信息
        FinSubscribeHelper.productChgEvt(this.getModel());
    }

    @Override
    public void afterBindData(EventObject e) {
        // On every bind, the scheme card area and its editability are rebuilt from the bill
        // status, and the mandatory fields tied to the saved subscription's redemption way are
        // registered again; amount tips are added only for non-inquiry bills.
        super.afterBindData(e);
        // 加载方案卡片
        this.showSchemeSelectView();
        this.setMustInputProps();
        boolean inQuiry = (boolean) this.getModel().getValue("inquiry");
        if (!inQuiry) {
            SuperMarketHelper.addAmountTips(this.getView(), this.getModel());
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        // A copied bill drops its "entry" rows, so the copy starts with no scheme ids and
        // loadSchemeCardInfo has nothing to build cards from; the product short name is then
        // regenerated for the copy.
        super.afterCopyData(e);
        this.getModel().deleteEntryData("entry");
        // 复制时生成产品简称
        FinSubscribeHelper.productChgEvt(this.getModel());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Both save and submit pass the option variable "param_save_bycard" as "true" to the
        // operation; submit also cancels itself when the bill is an inquiry and the scheme card
        // entry "s_entry" has no rows.
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "save":
                operate.getOption().setVariableValue("param_save_bycard", "true");
                break;
            case "submit":
                operate.getOption().setVariableValue("param_save_bycard", "true");
                // 询价时必须填写理财方案信息
                boolean inquiry = (boolean) this.getModel().getValue("inquiry");
                if (inquiry) {
                    DynamicObjectCollection schmeEntry = this.getModel().getEntryEntity("s_entry");
                    // An inquiry bill must carry at least one scheme card; with an empty
                    // collection the submit is cancelled and a tip is shown, while non-inquiry
                    // bills skip this check entirely.
                    if (CollectionUtils.isEmpty(schmeEntry)) {
                        args.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("请填写理财方案信息。", "FinApplyEdit_0", "tmc-cim-formplugin", new Object[0]));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Nothing happens for a missing or failed result; after a successful submit, unsubmit or
        // unaudit the whole view is refreshed and the model is marked unchanged, so the refresh
        // itself does not count as an edit.
        OperationResult operationResult = args.getOperationResult();
        if (EmptyUtil.isEmpty(operationResult) || !operationResult.isSuccess()) {
            return;
        }
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "submit":
            case "unsubmit":
            case "unaudit":
                this.getView().updateView();
                this.getModel().setDataChanged(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Each case handles one field; the redemption amount and date recompute the planned
        // amount, while redemption copies and unit value recompute the redemption amount through
        // calAmount.
        super.propertyChanged(args);
        String fieldName = args.getProperty().getName();
        switch (fieldName) {
            case "inquiry":
                // Switching inquiry changes currency editability and the product field, then
                // rebuilds or clears the scheme cards and swaps the mandatory field set.
                this.setCurrencyEnable();
                this.inQuiryChgEvt();
                break;
            case "applytype":
                this.applyTypeChgEvt();
                // 申赎类型变化计算计划申赎金额
                this.callPlanAmount();
                break;
            case "c_product":
                // 赋值 币种、产品编号、产品名称、收益类型、计划收益率、赎回方式
                this.cardProductChgEvt();
                break;
            case "isrenewal":
                this.checkCanIsRenewal();
                break;
            case "finsubscribe":
                this.finSubscribeChgEvt();
                // 赋值 产品详细信息字段
                break;
            case "redemptionamount":
            case "redemptiondate":
                this.callPlanAmount();
                break;
            case "redemptioncopies":
                this.calAmount();
                break;
            case "redemptioniopv":
                this.calAmount();
                break;
            case "product":
                // 重新赋值产品简称
                FinSubscribeHelper.productChgEvt(this.getModel());
                // 添加金额提示
                SuperMarketHelper.addAmountTips(this.getView(), this.getModel());
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // Runs before an edited value is written to the model, so cancelling the event keeps the
        // old value; only redemption copies and redemption date are checked here.
        String field = e.getKey();
        switch(field) {
            case "redemptioncopies":
                checkCopies(e);
                break;
            case "redemptiondate":
                checkRedemptionDate(e);
                break;
            default:
                break;
        }
    }

    /**
     * 方案卡片中产品变化时，复制产品相关字段值
     */
    private void cardProductChgEvt() {
        // The card product lives in row 0 of the "c_entry" sub-entry under the currently selected
        // "s_entry" card, so every read and write below targets that row of that card.
        int parentIndex = this.getModel().getEntryCurrentRowIndex("s_entry");
        DynamicObject product = (DynamicObject) this.getModel().getValue("c_product", 0, parentIndex);
        if (EmptyUtil.isEmpty(product)) {
            // When the product is cleared, the header currency is unlocked again so it can be
            // chosen by hand.
            this.getView().setEnable(Boolean.TRUE, "currency");
            return;
        }
        this.getModel().setValue("c_productno", product.getString("number"), 0, parentIndex);
        this.getModel().setValue("c_name", product.getString("name"), 0, parentIndex);

        // The header "currency" takes the product's currency and is locked, so the bill currency
        // follows the product chosen on the card.
        this.getModel().setValue("currency", product.getDynamicObject("currency"));
        this.getView().setEnable(Boolean.FALSE, "currency");
        this.getModel().setValue("c_revenuetype", product.getString("revenuetype"), 0, parentIndex);
        String planRevenueStr = product.getString("planrevenue");
        // The product's plan revenue string goes through dealPlanRevenue before it is stored in
        // "c_planrevenue"; the float plan revenue is copied as a decimal.
        this.getModel().setValue("c_planrevenue", FinSubscribeHelper.dealPlanRevenue(planRevenueStr), 0, parentIndex);
        this.getModel().setValue("c_floatplanrevenue", product.getBigDecimal("floatplanrevenue"), 0, parentIndex);

        // 赎回方式：按份赎回/按金额赎回
        String buyway = product.getString("buyway");
        // Only the two known redemption ways are copied; any other "buyway" value leaves
        // "c_redeemway" as it was.
        if (StringUtils.equals(RedeemWayEnum.amount_redeem.getValue(), buyway)
            || StringUtils.equals(RedeemWayEnum.copies_redeem.getValue(), buyway)) {
            this.getModel().setValue("c_redeemway", buyway, 0, parentIndex);
        }
    }

    private void initCurrency() {
        // Uses the base currency of the bill's organisation id; with no organisation, or no base
        // currency found, the currency field is left unchanged.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (EmptyUtil.isEmpty(org)) {
            return;
        }
        DynamicObject currency = TmcBusinessBaseHelper.getBaseCurrency(org.getLong("id"));
        if (EmptyUtil.isNoEmpty(currency)) {
            this.getModel().setValue("currency", currency.getPkValue());
        }
    }

    /**
     * 暂存状态时按是否询价处理方案卡片；提交状态时按打开参数控制方案分录是否可编辑、保存方案按钮是否可见
     */
    private void showSchemeSelectView() {
        // A saved bill is rebuilt through inQuiryChgEvt; a submitted bill lets "entry" be edited
        // only when the custom parameter "SCENE" or "fromselect" is present, and shows
        // "bar_savescheme" only with "fromselect"; other statuses change nothing here.
        String billstatus = (String) this.getModel().getValue("billstatus");
        if (StringUtils.equals(billstatus, BillStatusEnum.SAVE.getValue())) {
            this.inQuiryChgEvt();
        } else if (StringUtils.equals(billstatus, BillStatusEnum.SUBMIT.getValue())) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            this.getView().setEnable(EmptyUtil.isNoEmpty(customParams.get("SCENE")) || EmptyUtil.isNoEmpty(customParams.get("fromselect")), "entry");
            this.getView().setVisible(EmptyUtil.isNoEmpty(customParams.get("fromselect")), "bar_savescheme");
        }
    }

    /**
     * 是否询价字段变化事件：询价时加载方案卡片，否则清空方案卡片分录；并按是否询价切换产品信息字段的必录
     */
    private void inQuiryChgEvt() {
        // With inquiry on, "finaccountf7" becomes optional and the scheme cards are loaded; with
        // inquiry off, all cards are deleted and "redeempatternstr" is reset to "T +" without
        // marking the bill as changed.
        boolean inQuiry = (boolean) this.getModel().getValue("inquiry");
        if (inQuiry) {
            // 注册 账号F7字段不必录
            TmcViewInputHelper.registerMustInput(this.getView(), false, "finaccountf7");
            //是询价时，加载方案卡片
            this.loadSchemeCardInfo();
        } else {
            this.getModel().deleteEntryData("s_entry");
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "redeempatternstr", "T +");
        }
        // The product fields are mandatory exactly when inquiry is off; for example, turning
        // inquiry on makes "productno", "amount" and the rest optional because the product details
        // then come from the scheme cards.
        TmcViewInputHelper.registerMustInput(this.getView(), !inQuiry,
                new String[]{"productno", "investvarieties", "finorginfo", "valuedate", "risklevel",
                        "redeempatternstr", "redeemway", "basis", "redeempattern", "bonusway",
                        "redeempattern", "finaccount", "productname", "amount", "revenuetype"});
    }

    /**
     * 是否理财续期字段变化事件，开启须满足：1. 已选择原申购单； 2. 原申购单到期日不为空； 3. 本次为最后一次赎回
     */
    private void checkCanIsRenewal() {
        // Only switching renewal on is checked; each failed condition turns the switch back off,
        // so the field can never stay on without a subscription, an expiry date and a redemption
        // that empties the subscription.
        boolean isRenewal = (boolean) this.getModel().getValue("isrenewal");
        if (isRenewal) {
            // Without a chosen original subscription the renewal flag is reset and the remaining
            // checks, which read from that subscription, are not reached.
            if (!TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "finsubscribe")) {
                this.getModel().setValue("isrenewal", false);
                return;
            }
            DynamicObject finSubscribe = (DynamicObject) this.getModel().getValue("finsubscribe");
            Date expireDate = finSubscribe.getDate("expiredate");
            if (EmptyUtil.isEmpty(expireDate)) {
                this.getView().showTipNotification(ResManager.loadKDString("申购单的到期日为空时，不允许打开“理财续期”。", "RedeemBillEdit_3", "tmc-cim-formplugin", new Object[0]));
                this.getModel().setValue("isrenewal", false);
                return;
            }
            // Any redemption way other than amount redemption, including an empty one, is checked
            // by copies in the else branch.
            String redeemWay = (String) this.getModel().getValue("redeemway");
            // 赎回后仍有剩余金额或份数时，不允许续期并提示
            if (RedeemWayEnum.amount_redeem.getValue().equals(redeemWay)) {
                BigDecimal surplusAmount = finSubscribe.getBigDecimal("surplusamount");
                BigDecimal redemptionAmount = (BigDecimal) this.getModel().getValue("redemptionamount");
                // Renewal passes only when the redemption uses up the remaining amount: remaining
                // 1000 with redemption 1000 gives 0 and is allowed, while remaining 1000 with
                // redemption 600 leaves 400 and is rejected.
                if (BigDecimal.ZERO.compareTo(surplusAmount.subtract(redemptionAmount)) < 0) {
                    this.getModel().setValue("isrenewal", Boolean.FALSE);
                    this.getView().showTipNotification(ResManager.loadKDString("请在最后一次赎回时开启理财续期。", "RedeemBillEdit_4", "tmc-cim-formplugin", new Object[0]));
                    return;
                }
            } else {
                BigDecimal surplusCopies = finSubscribe.getBigDecimal("surpluscopies");
                BigDecimal copies = (BigDecimal) this.getModel().getValue("redemptioncopies");
                // With remaining copies 50, redeeming 50 copies is allowed, but redeeming 30
                // leaves copies behind and turns renewal off.
                if (surplusCopies.compareTo(copies) > 0) {
                    this.getModel().setValue("isrenewal", Boolean.FALSE);
                    this.getView().showTipNotification(ResManager.loadKDString("请在最后一次赎回时开启理财续期。", "RedeemBillEdit_4", "tmc-cim-formplugin", new Object[0]));
                    return;
                }
            }
        }
    }

    /**
     * 申赎类型变化事件，切换必录字段和产品信息面板标题
     */
    private void applyTypeChgEvt() {
        // The "productinfo" panel title is replaced through updateControlMetadata with a localized
        // text, "理财申购信息" for redemption and "理财方案信息" otherwise.
        String applyType = (String) this.getModel().getValue("applytype");
        Map<String, Object> props = new HashMap<>(1);
        // 赎回时
        if (FinApplyTypeEnum.REDEEM.getValue().equals(applyType)) {
            // A redemption is never an inquiry, so the inquiry flag is forced off and the
            // subscription, redemption amount and redemption date become mandatory.
            this.getModel().setValue("inquiry", false);
            TmcViewInputHelper.registerMustInput(this.getView(), true, new String[]{"finsubscribe", "redemptionamount", "redemptiondate"});
            props.put("text", new LocaleString(ResManager.loadKDString("理财申购信息", "FinApplyEdit_2", "tmc-cim-formplugin", new Object[0])));
        } else {
            // Leaving redemption releases all five redemption fields from being mandatory and
            // clears the chosen subscription and the remark it produced.
            TmcViewInputHelper.registerMustInput(this.getView(), false, new String[]{"finsubscribe", "redemptionamount", "redemptiondate", "redemptioncopies", "redemptioniopv"});
            this.getModel().setValue("finsubscribe", null);
            this.getModel().setValue("remark", null);
            props.put("text", new LocaleString(ResManager.loadKDString("理财方案信息", "FinApplyEdit_3", "tmc-cim-formplugin", new Object[0])));
        }
        this.getView().updateControlMetadata("productinfo", props);
    }

    private void finSubscribeChgEvt() {
        // 选择原申购单时，设置是否询价为 否
        this.getModel().setValue("inquiry", false);
        DynamicObject finSubscribe = (DynamicObject) this.getModel().getValue("finsubscribe");
        if (EmptyUtil.isNoEmpty(finSubscribe)) {
            this.getModel().setValue("currency", finSubscribe.get("currency"));
            // "redeemway" is written before calAmount runs, because calAmount reads the redemption
            // way from the model to decide whether to compute anything.
            this.getModel().setValue("redeemway", finSubscribe.get("redeemway"));
            String redeemWay = finSubscribe.getString("redeemway");
            // 按金额赎回时
            if (RedeemWayEnum.amount_redeem.getValue().equals(redeemWay)) {
                // Amount redemption defaults to redeeming the whole remaining amount and needs
                // only amount and date; copies and unit value become optional.
                this.getModel().setValue("redemptionamount", finSubscribe.get("surplusamount"));
                TmcViewInputHelper.registerMustInput(this.getView(), false, new String[]{"redemptioncopies", "redemptioniopv"});
                TmcViewInputHelper.registerMustInput(this.getView(), true, new String[]{"redemptionamount", "redemptiondate"});
            }
            // 按份赎回时
            else if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
                // Copies redemption defaults to all remaining copies at the subscription's unit
                // value, then derives the redemption amount from them.
                this.getModel().setValue("redemptioncopies", finSubscribe.get("surpluscopies"));
                this.getModel().setValue("redemptioniopv", finSubscribe.get("iopv"));
                // 设置赎回总金额
                this.calAmount();
                TmcViewInputHelper.registerMustInput(this.getView(), false, new String[]{"revenuetype"});
                TmcViewInputHelper.registerMustInput(this.getView(), true, new String[]{"redemptionamount", "redemptiondate", "redemptioncopies", "redemptioniopv"});
            }
            // 赎回备注
            this.getModel().setValue("remark", String.format(ResManager.loadKDString("【%s】赎回申请", "FinApplyEdit_1", "tmc-cim-formplugin", new Object[0]), finSubscribe.get("billno")));
            this.getModel().setValue("productno", finSubscribe.get("productno"));
            this.getModel().setValue("productname", finSubscribe.get("name"));
            this.getModel().setValue("investvarieties", finSubscribe.get("investvarieties"));
            this.getModel().setValue("productfactory", finSubscribe.get("productfactory"));
            this.getModel().setValue("finorginfo", finSubscribe.get("finorginfo"));
            this.getModel().setValue("finaccount", finSubscribe.get("finaccount"));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "finaccountf7", finSubscribe.get("finaccountf7"));
            this.getModel().setValue("settleaccount", finSubscribe.get("settleaccount"));
            // 起息日
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "valuedate", finSubscribe.get("valuedate"));
            // 理财到期日
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "expiredate", finSubscribe.get("expiredate"));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "term", finSubscribe.get("term"));
            this.getModel().setValue("amount", finSubscribe.get("amount"));
            this.getModel().setValue("buycopies", finSubscribe.get("buycopies"));
            this.getModel().setValue("iopv", finSubscribe.get("iopv"));
            this.getModel().setValue("revenuetype", finSubscribe.get("revenuetype"));
            this.getModel().setValue("planrevenue", finSubscribe.get("planrevenue"));
            this.getModel().setValue("floatplanrevenue", finSubscribe.get("floatplanrevenue"));
            this.getModel().setValue("basis", finSubscribe.get("basis"));
            // 付息日
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "intdate", finSubscribe.get("intdate"));
            this.getModel().setValue("redeempattern", finSubscribe.get("redeempattern"));
            this.getModel().setValue("bonusway", finSubscribe.get("bonusway"));
            this.getModel().setValue("revenueproject", finSubscribe.get("revenueproject"));
            this.getModel().setValue("risklevel", finSubscribe.get("risklevel"));
            this.getModel().setValue("explain", finSubscribe.get("explain"));
            // 所属产品
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "product", finSubscribe.getDynamicObject("product"));
            // 计算计划申赎金额
            this.callPlanAmount();
        }

    }

    /**
     * 初始化必录字段
     */
    private void setMustInputProps() {
        // Repeats the mandatory-field registration that finSubscribeChgEvt performs, so a reopened
        // bill with a saved subscription gets the same rules without any field change; no
        // subscription means nothing is registered here.
        DynamicObject finSubscribe = (DynamicObject) this.getModel().getValue("finsubscribe");
        if (EmptyUtil.isNoEmpty(finSubscribe)) {
            String redeemWay = finSubscribe.getString("redeemway");
            // 按金额赎回时
            if (RedeemWayEnum.amount_redeem.getValue().equals(redeemWay)) {
                TmcViewInputHelper.registerMustInput(this.getView(), false, new String[]{"redemptioncopies", "redemptioniopv"});
                TmcViewInputHelper.registerMustInput(this.getView(), true, new String[]{"redemptionamount", "redemptiondate"});
            }
            // 按份赎回时
            else if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
                TmcViewInputHelper.registerMustInput(this.getView(), false, new String[]{"revenuetype"});
                TmcViewInputHelper.registerMustInput(this.getView(), true, new String[]{"redemptionamount", "redemptiondate", "redemptioncopies", "redemptioniopv"});
            }
        }
    }

    /**
     * 赎回份数不允许超出理财剩余份数
     */
    private void checkCopies(BeforeFieldPostBackEvent e) {
        // The check applies only to a non-empty input on a copies redemption; the remaining copies
        // default to zero when no subscription is chosen.
        Object newVal = e.getValue();
        if (EmptyUtil.isEmpty(newVal)) {
            return;
        }
        if (!RedeemWayEnum.copies_redeem.getValue().equals(this.getModel().getValue("redeemway"))) {
            return;
        }
        // 申购单剩余份数
        BigDecimal surplusCopies =
                Optional.ofNullable((DynamicObject) this.getModel().getValue("finsubscribe"))
                        .map(r -> r.getBigDecimal("surpluscopies")).orElse(BigDecimal.ZERO);
        if (EmptyUtil.isEmpty(surplusCopies)) {
            return;
        }
        // The new value is parsed from its string form; for example, 120 copies against 100
        // remaining is rejected, the edit is cancelled and the field is redrawn with its old
        // value.
        BigDecimal copies = new BigDecimal(String.valueOf(newVal));
        if (copies.compareTo(surplusCopies) > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("赎回份数不允许超过理财剩余份数，请重新输入。", "RedeemBillEdit_1", "tmc-cim-formplugin", new Object[0]));
            e.setCancel(true);
            this.getView().updateView(e.getKey());
        }
    }

    /**
     * 按份赎回方式，根据赎回份数和参考净值计算赎回总金额
     */
    private void calAmount() {
        // Only copies redemption is recalculated; for other ways "redemptionamount" is left as
        // entered.
        String redeemWay = (String) this.getModel().getValue("redeemway");
        if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
            BigDecimal buyCopies = (BigDecimal) this.getModel().getValue("redemptioncopies");
            BigDecimal iopv = (BigDecimal) this.getModel().getValue("redemptioniopv");
            // 赎回总金额=赎回份数 * 参考净值
            BigDecimal amount = iopv.multiply(buyCopies);
            this.getModel().setValue("redemptionamount", amount);
            this.getView().updateView("redemptionamount");
        }
    }

    /**
     * 加载理财方案卡片
     */
    private void loadSchemeCardInfo() {
        // Bills opened in new-entry status build no cards; otherwise the scheme ids are collected
        // from "entry" in row order and cards are built only when there is at least one.
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
            return;
        }
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
        List<Long> schemeIds = entrys.stream().map(v -> v.getLong("e_schemeid")).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(schemeIds)) {
            this.createSchemeCard(schemeIds);
            // The first card is selected only when building produced at least one row, since entry
            // rows whose scheme was not found add no card.
            if (this.getModel().getEntryRowCount("s_entry") > 0) {
                ((CardEntry) this.getControl("s_entry")).selectCard(0);
            }
        }
    }

    private void createSchemeCard(List<Long> schemeIds) {
        // Loads the schemes by id from "cim_finscheme", empties "s_entry", and then adds one card
        // per "entry" row whose scheme was found, keeping the order of "entry" rather than the
        // load order.
        DynamicObject[] finSchemes = TmcDataServiceHelper.load(schemeIds.toArray(), EntityMetadataCache.getDataEntityType("cim_finscheme"));
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
        DynamicObjectCollection cardEntrys = this.getModel().getEntryEntity("s_entry");
        // 先清空方案卡片分录
        cardEntrys.clear();
        // Schemes are keyed by primary key so each "entry" row can find its scheme through
        // "e_schemeid"; a row with no match is skipped.
        Map<Object, DynamicObject> dataMap = Arrays.stream(finSchemes).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        for (DynamicObject row : entry) {
            DynamicObject finScheme = dataMap.get(row.get("e_schemeid"));
            if (EmptyUtil.isEmpty(finScheme)) {
                continue;
            }
            DynamicObject cardEntry = cardEntrys.addNew();
            cardEntry.set("s_productno", finScheme.getString("productno"));
            cardEntry.set("s_name", finScheme.getString("name"));
            cardEntry.set("s_finorginfo", finScheme.getDynamicObject("finorginfo"));
            cardEntry.set("s_amount", finScheme.getBigDecimal("amount"));
            cardEntry.set("s_planamount", finScheme.getBigDecimal("planamount"));
            // The card's selected flag comes from the entry row's "e_isselect", and the card
            // currency comes from the bill header, not from the scheme.
            cardEntry.set("selecttag", row.getBoolean("e_isselect"));
            cardEntry.set("s_schemeid", finScheme.getPkValue());
            cardEntry.set("s_number", finScheme.getString("number"));
            // 币种
            cardEntry.set("s_currency", this.getModel().getValue("currency"));
            DynamicObjectCollection schemeEntry = cardEntry.getDynamicObjectCollection("c_entry");
            DynamicObject newScheme = schemeEntry.addNew();
            // Each card gets exactly one "c_entry" row, filled by walking every property whose
            // name starts with "c_".
            DataEntityPropertyCollection properties = newScheme.getDynamicObjectType().getProperties();
            for (IDataEntityProperty prop : properties) {
                String propName = prop.getName();
                if (propName.startsWith("c_")) {
                    if (StringUtils.equals("c_explain", propName)) {
                        newScheme.set(propName, finScheme.get("comment"));
                    } else if (StringUtils.equals("c_schemeid", propName)) {
                        newScheme.set(propName, finScheme.getLong("id"));
                    } else {
                        // Each other "c_" property takes the scheme field named with "c_" removed,
                        // so "c_amount" reads "amount"; "c_explain" instead takes "comment" and
                        // "c_schemeid" takes the scheme id.
                        newScheme.set(propName, finScheme.get(propName.replace("c_", "")));
                    }
                }
            }
        }
        // Building the cards is bookkeeping rather than a user edit, so the model is marked
        // unchanged before "s_entry" is redrawn.
        this.getModel().setDataChanged(false);
        this.getView().updateView("s_entry");
    }

    /**
     * Adds up to two filters to the subscription lookup: the bill's own organisation when one is
     * set, and always a restriction to the organisation ids the current user may use for this app
     * and this entity.
     */
    private void setFinSubscribeFilter(BeforeF7SelectEvent evt) {
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        // 过滤当前组织
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (EmptyUtil.isNoEmpty(org)) {
            QFilter qFilter = new QFilter("org", "=", org.getPkValue());
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
        // 只能查看有权组织的原申购单
        String appId = this.getView().getFormShowParameter().getAppId();
        List<Long> orgIdCollection = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
        QFilter qFilter = new QFilter("org.id", "in", orgIdCollection.toArray());
        listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
    }

    private void setCurrencyEnable() {
        // With inquiry off, the currency field is enabled; with inquiry on, the product field is
        // cleared instead and currency editability is left as it is.
        boolean notEnable = (boolean) this.getModel().getValue("inquiry");
        if (!notEnable) {
            this.getView().setEnable(!notEnable, new String[]{"currency"});
        } else {
            // 询价时，清空所属产品
            this.getModel().setValue("product", null);
        }
    }

    /**
     * 超市跳转时需要预赋值产品
     */
    private void setProduct() {
        // When the form is opened with a "supermarketid" custom parameter, that value is set as
        // the product; without it the product stays empty.
        Map<String, Object> paraMap = this.getView().getFormShowParameter().getCustomParams();
        Object supermarketId = paraMap.get("supermarketid");
        if (EmptyUtil.isEmpty(supermarketId)) {
            return;
        }
        this.getModel().setValue("product", supermarketId);
    }

    /**
     * 赎回时计算计划申赎金额
     */
    private void callPlanAmount() {
        // Only redemption bills get a planned amount, computed from the whole data entity; other
        // apply types leave "planamount" unchanged.
        String applyType = (String) this.getModel().getValue("applytype");
        if (FinApplyTypeEnum.REDEEM.getValue().equals(applyType)) {
            BigDecimal planAmount = RedeemBillHelper.calPlanAmountForRedeem(this.getModel().getDataEntity());
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "planamount", planAmount);
        }
    }

    /**
     * 校验赎回日期不能早于起息日
     */
    private void checkRedemptionDate(BeforeFieldPostBackEvent e) {
        // The check runs only when both the new date and the value date are present; the new value
        // is parsed as yyyy-MM-dd.
        Object newVal = e.getValue();
        Date valueDate = (Date) this.getModel().getValue("valuedate");
        if (EmptyUtil.isAnyoneEmpty(newVal, valueDate)) {
            return;
        }
        Date redemptionDate =
                DateUtils.stringToDate(String.valueOf(newVal), "yyyy-MM-dd");
        // Only a date strictly before the value date is rejected, so redeeming on the value date
        // itself passes while one day earlier cancels the edit and redraws the field.
        if (valueDate.after(redemptionDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("赎回日期必须大于等于理财开始日。", "RedeemBillEdit_7", "tmc-cim-formplugin", new Object[0]));
            e.setCancel(true);
            this.getView().updateView(e.getKey());
        }
    }
}
