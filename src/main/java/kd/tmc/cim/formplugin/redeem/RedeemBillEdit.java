/*
 * Drives the edit form of a financial-product redeem bill. Field edits reach propertyChanged,
 * which calls helpers to do several jobs: copy values from the chosen subscription (finbillno),
 * check the redeemed amount or copies against what remains, switch required fields by redeem way
 * and renewal flag, and rebuild the revenue plan rows in the entrys grid. On load, afterBindData
 * runs the same helpers; it recomputes the plan for bills in save status and reads it back from
 * the stored revenue bill otherwise, then clears the dirty flag. Save and submit set ispushrev
 * from whether plan rows exist. The redeemapply picker is limited to the bill's org and to
 * applications not already used by a redeem bill.
 */
package kd.tmc.cim.formplugin.redeem;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.ExpireRedepositTypeEnum;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.RevenueCalcHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 理财赎回单（编辑界面）。
 */
public class RedeemBillEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Fields loaded from the cim_revenue bill in calRevenuePlanInfoNotSave, joined with commas
     * into one select list; the "entrys." entries are the entry columns later copied row by row
     * into this form's grid.
     */
    private static final String[] repayProps = new String[]{"revenueamount", "entrys", "entrys.startdate", "entrys.enddate", "entrys.days", "entrys.finamount", "entrys.eplanrevenue", "entrys.convertdays", "entrys.erevenueamount"};

    /**
     * Only the redeemapply picker is given this listener, so beforeF7Select filters that one
     * field.
     */
    public void registerListener(EventObject e) {
        BasedataEdit apply = this.getControl("redeemapply");
        apply.addBeforeF7SelectListener(this);
    }

    /**
     * Runs the helpers in order: calExpireDate fills expiredate before the revenue plan is built,
     * because validateMustInput requires expiredate. setDataChanged(false) at the end keeps values
     * written during load from marking the bill as edited.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setDateRange();
        this.setMustInput();
        this.isRenewalSetMustInput();
        this.calExpireDate();
        String billStatus = (String)this.getModel().getValue("billstatus");
        // A bill past save status gets its plan from the stored revenue bill instead of a fresh
        // calculation, and its renewal amount is left as stored.
        if (!StringUtils.equals(BillStatusEnum.SAVE.getValue(), billStatus)) {
            this.calRevenuePlanInfoNotSave();
        } else {
            this.calRevenuePlanInfo();
            this.setRenewalAmount();
        }

        this.calAmount();
        this.getModel().setDataChanged(false);
    }

    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldName = event.getProperty().getName();
        switch (fieldName) {
            case "redeemapply":
                this.addF7SelectFilter(event);
                break;
            default:
                break;
        }
    }

    /**
     * A redeem date typed before a subscription is chosen is cancelled, and updateView pushes the
     * model value back so the typed date disappears from the control.
     */
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        String field = e.getKey();
        switch (field) {
            case "redeemdate":
                if (EmptyUtil.isEmpty(this.getModel().getValue("finbillno"))) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择产品编号。", "RedeemBillEdit_5", "tmc-cim-formplugin", new Object[0]));
                    this.getView().updateView(field);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Many cases here call setValue, which fires this method again for the changed field. For
     * example, editing copies runs calAmount, which sets amount, and the amount case then runs
     * checkAmount and calRealRevenue.
     */
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        switch (propName) {
            case "amount":
                this.checkAmount();
                this.calRealRevenue();
                break;
            case "tradechannel":
            case "redeemway":
                this.setMustInput();
                break;
            case "copies":
                this.checkCopies();
                this.calAmount();
                this.calRealRevenue();
                break;
            case "iopv":
                // calAmount may rewrite amount, which re-enters the amount case; renewal copies
                // and iopv then follow the new iopv.
                this.calAmount();
                this.setRenewalCopiesAndIopv();
                break;
            case "redeempattern":
                this.calExpireDate();
                this.setDateRange();
                break;
            case "redeemdate":
                this.calExpireDate();
                this.setDateRange();
                this.calRevenuePlanInfo();
                this.calRealRevenue();
                break;
            case "finbillno":
                this.finBillNoChgEvt();
                break;
            case "isrevenue":
                // calRevenuePlanInfo can itself switch isrevenue back to false when required
                // inputs are missing, which re-enters this case with false.
                this.calRevenuePlanInfo();
                if (!(Boolean)this.getModel().getValue("isrevenue")) {
                    // With revenue off, no realized revenue is kept and the whole redeemed amount
                    // becomes the renewal amount.
                    this.getModel().setValue("realrevenue", null);
                    this.getModel().setValue("renewalamount", this.getModel().getValue("amount"));
                }

                this.calRealRevenue();
                break;
            case "isrenewal":
                // checkCanIsRenewal may reset the flag to false (re-entering this case); required
                // fields and renewal values are then set from the final flag.
                this.checkCanIsRenewal();
                this.isRenewalSetMustInput();
                this.setRenewalAmount();
                this.setRenewalCopiesAndIopv();
                break;
            case "isrollcapital":
            case "realrevenue":
                // With roll capital on, the renewal amount includes realrevenue, so either field
                // changing recomputes it; a negative realrevenue also sets combineinst.
                this.setRenewalAmount();
                this.setCombineInstDuringChange();
                break;
            case "renewalcopies":
            case "renewaliopv":
                this.calRenewalAmount();
                break;
            case "redeemapply": {
                DynamicObject redeemApply = (DynamicObject)this.getModel().getValue("redeemapply");
                if (EmptyUtil.isEmpty(redeemApply)) {
                    return;
                }

                // finbillno is set first so that the amount and copies checks fired by the
                // following setValue calls see the subscription. finBillNoChgEvt prefills amount
                // or copies from the subscription's remainder, and the application's values then
                // overwrite them.
                this.getModel().setValue("finbillno", redeemApply.getLong("finsubscribe.id"));
                this.getModel().setValue("redeemdate", redeemApply.getDate("redemptiondate"));
                this.getModel().setValue("amount", redeemApply.getBigDecimal("redemptionamount"));
                this.getModel().setValue("copies", redeemApply.getBigDecimal("redemptioncopies"));
                this.getModel().setValue("iopv", redeemApply.getBigDecimal("redemptioniopv"));
                String redeemWay = (String)this.getModel().getValue("redeemway");
                // The remainder checked depends on redeem way: surplusamount for amount redeem,
                // surpluscopies otherwise.
                String prop = RedeemWayEnum.isAmountRedeem(redeemWay) ? "surplusamount" : "surpluscopies";
                BigDecimal surplus = (BigDecimal)this.getModel().getValue(prop);
                // Renewal is turned on only when this redemption leaves nothing. Example:
                // subscription surplus 1000 and application amount 1000 make checkAmount set
                // surplusamount to 0, so isrenewal becomes true; an amount of 400 leaves 600 and
                // sets it false.
                this.getModel().setValue("isrenewal", surplus.compareTo(BigDecimal.ZERO) == 0);
                break;
            }
            default:
                break;
        }

    }

    /**
     * Fills the bill from the selected subscription; an empty subscription leaves every field as
     * it is.
     */
    private void finBillNoChgEvt() {
        DynamicObject finBillNoF7 = (DynamicObject)this.getModel().getValue("finbillno");
        if (EmptyUtil.isNoEmpty(finBillNoF7)) {
            QFilter qFilter = new QFilter("finbillno", "=", finBillNoF7.getPkValue());
            // In edit status the bill itself is excluded, so its own saved redeem date does not
            // count as the previous redemption.
            if (OperationStatus.EDIT.getValue() == this.getView().getFormShowParameter().getStatus().getValue()) {
                qFilter.and("id", "!=", this.getModel().getValue("id"));
            }

            // Takes the single redeem bill of this subscription with the newest createtime. Its
            // redeem date becomes lastredeemdate, which setDateRange uses as the earliest allowed
            // redeem date.
            DynamicObjectCollection lastRedeem = QueryServiceHelper.query(CimEntityEnum.cim_redeem.getValue(), "redeemdate", qFilter.toArray(), "createtime desc", 1);
            if (EmptyUtil.isNoEmpty(lastRedeem)) {
                this.getModel().setValue("lastredeemdate", lastRedeem.get(0).getDate("redeemdate"));
            }

            // Revenue calculation starts off for each newly chosen subscription.
            this.getModel().setValue("isrevenue", Boolean.FALSE);
            this.getModel().setValue("tradechannel", finBillNoF7.getString("tradechannel"));
            this.getModel().setValue("securitiesaccno", finBillNoF7.getString("securitiesaccno"));
            String redeemWay = (String)this.getModel().getValue("redeemway");
            // Amount redeem prefills amount with the subscription's remaining amount; any other
            // way prefills copies and iopv. Each setValue re-enters propertyChanged.
            if (RedeemWayEnum.amount_redeem.getValue().equals(redeemWay)) {
                this.getModel().setValue("amount", finBillNoF7.getBigDecimal("surplusamount"));
            } else {
                this.getModel().setValue("copies", finBillNoF7.getBigDecimal("surpluscopies"));
                this.getModel().setValue("iopv", finBillNoF7.getBigDecimal("iopv"));
            }

            String expireRedeposit = finBillNoF7.getString("expireredeposit");
            // Renewal is switched on when the subscription redeposits principal, or principal and
            // interest, at expiry; setting isrenewal runs its checks in propertyChanged.
            if (StringUtils.equals(ExpireRedepositTypeEnum.PRINCIPALREDEPOSIT.getValue(), expireRedeposit) || StringUtils.equals(ExpireRedepositTypeEnum.PRINCIPALINTREDEPOSIT.getValue(), expireRedeposit)) {
                this.getModel().setValue("isrenewal", Boolean.TRUE);
            }

            // The receiving account is the subscription's settle account when one is set,
            // otherwise its finaccount fields.
            DynamicObject settleAccount = finBillNoF7.getDynamicObject("settleaccount");
            if (EmptyUtil.isEmpty(settleAccount)) {
                this.getModel().setValue("recaccount", finBillNoF7.getString("finaccount"));
                this.getModel().setValue("recaccountf7", finBillNoF7.getDynamicObject("finaccountf7"));
            } else {
                this.getModel().setValue("recaccount", finBillNoF7.getString("settleaccount.bankaccountnumber"));
                this.getModel().setValue("recaccountf7", finBillNoF7.getDynamicObject("settleaccount"));
            }

        }
    }

    /**
     * Applies only to amount redeem with a subscription chosen. The form's surplusamount is
     * recomputed from the subscription's stored surplus each time, so repeated edits do not
     * compound. Example: stored surplus 1000 and amount 300 give 700; an amount of 1200 shows a
     * tip and resets amount to zero.
     */
    private void checkAmount() {
        DynamicObject finBillNoF7 = (DynamicObject)this.getModel().getValue("finbillno");
        if (EmptyUtil.isNoEmpty(finBillNoF7)) {
            String redeemWay = (String)this.getModel().getValue("redeemway");
            if (RedeemWayEnum.amount_redeem.getValue().equals(redeemWay)) {
                BigDecimal amount = (BigDecimal)this.getModel().getValue("amount");
                BigDecimal surplusAmount = finBillNoF7.getBigDecimal("surplusamount");
                if (amount.compareTo(surplusAmount) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("赎回金额不允许超过理财剩余金额，请重新输入。", "RedeemBillEdit_0", "tmc-cim-formplugin", new Object[0]));
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "amount", BigDecimal.ZERO);
                    return;
                }

                this.getModel().setValue("surplusamount", surplusAmount.subtract(amount));
                // The plan is rebuilt only for a positive amount; a zero amount leaves the
                // existing rows.
                if (BigDecimal.ZERO.compareTo(amount) < 0) {
                    this.calRevenuePlanInfo();
                }
            }
        } else {
            // Without a subscription, the must-input tip for finbillno is shown and amount is
            // forced back to zero.
            TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "finbillno");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "amount", BigDecimal.ZERO);
        }

    }

    /**
     * The copies counterpart of checkAmount, used only for copies redeem with a subscription.
     * Example: stored surplus 50 copies and 20 redeemed give surpluscopies 30; 60 copies shows a
     * tip and resets copies to 0.
     */
    private void checkCopies() {
        String redeemWay = (String)this.getModel().getValue("redeemway");
        DynamicObject finBillNoF7 = (DynamicObject)this.getModel().getValue("finbillno");
        if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay) && EmptyUtil.isNoEmpty(finBillNoF7)) {
            BigDecimal copies = (BigDecimal)this.getModel().getValue("copies");
            BigDecimal surplusCopies = finBillNoF7.getBigDecimal("surpluscopies");
            if (copies.compareTo(surplusCopies) > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("赎回份数不允许超过理财剩余份数，请重新输入。", "RedeemBillEdit_1", "tmc-cim-formplugin", new Object[0]));
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "copies", 0);
                return;
            }

            this.getModel().setValue("surpluscopies", surplusCopies.subtract(copies));
        }

    }

    /**
     * Amount is required when the channel is online or the redeem way is anything other than
     * copies redeem. Example: copies redeem offline leaves amount optional, while copies redeem
     * online requires it. Amount redeem makes surplusamount required and the copies fields
     * optional; copies redeem does the reverse and also makes realrevenue optional.
     */
    private void setMustInput() {
        String tradeChannel = (String)this.getModel().getValue("tradechannel");
        String redeemWay = (String)this.getModel().getValue("redeemway");
        if (RedeemWayEnum.amount_redeem.getValue().equals(redeemWay)) {
            TmcViewInputHelper.registerMustInput(this.getView(), false, new String[]{"copies", "surpluscopies", "iopv"});
            TmcViewInputHelper.registerMustInput(this.getView(), true, new String[]{"surplusamount"});
        }

        TmcViewInputHelper.registerMustInput(this.getView(), TradeChannelEnum.ONLINE.getValue().equals(tradeChannel) || !RedeemWayEnum.copies_redeem.getValue().equals(redeemWay), new String[]{"amount"});
        if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
            TmcViewInputHelper.registerMustInput(this.getView(), true, new String[]{"copies", "surpluscopies", "iopv"});
            TmcViewInputHelper.registerMustInput(this.getView(), false, new String[]{"surplusamount", "realrevenue"});
        }

    }

    /**
     * Sets two lower bounds: redeemdate may not precede lastredeemdate, and expiredate may not
     * precede redeemdate. An empty source date leaves the existing bound unchanged.
     */
    private void setDateRange() {
        Date lastRedeemDate = (Date)this.getModel().getValue("lastredeemdate");
        if (EmptyUtil.isNoEmpty(lastRedeemDate)) {
            DateEdit redeemDate = this.getControl("redeemdate");
            redeemDate.setMinDate(lastRedeemDate);
        }

        Date redeemDate = (Date)this.getModel().getValue("redeemdate");
        if (EmptyUtil.isNoEmpty(redeemDate)) {
            DateEdit expireDate = this.getControl("expiredate");
            expireDate.setMinDate(redeemDate);
        }

    }

    /**
     * Copies redeem derives the amount as iopv × copies, for example 1.05 × 1000 = 1050.00. Amount
     * redeem keeps the typed amount.
     */
    private void calAmount() {
        String redeemWay = (String)this.getModel().getValue("redeemway");
        if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
            BigDecimal buyCopies = (BigDecimal)this.getModel().getValue("copies");
            BigDecimal iopv = (BigDecimal)this.getModel().getValue("iopv");
            BigDecimal amount = iopv.multiply(buyCopies);
            this.getModel().setValue("amount", amount);
        }

    }

    /**
     * Renewal amount is renewaliopv × renewalcopies, whatever the redeem way.
     */
    private void calRenewalAmount() {
        BigDecimal renewalCopies = (BigDecimal)this.getModel().getValue("renewalcopies");
        BigDecimal renewalIopv = (BigDecimal)this.getModel().getValue("renewaliopv");
        BigDecimal renewalAmount = renewalIopv.multiply(renewalCopies);
        this.getModel().setValue("renewalamount", renewalAmount);
    }

    /**
     * expiredate is derived from redeemdate through DateUtils.getNextDay, with redeempattern as
     * the day offset; nothing changes while redeemdate is empty.
     */
    private void calExpireDate() {
        Date redeemDate = (Date)this.getModel().getValue("redeemdate");
        if (EmptyUtil.isNoEmpty(redeemDate)) {
            int redeemPattern = (Integer)this.getModel().getValue("redeempattern");
            this.getModel().setValue("expiredate", DateUtils.getNextDay(redeemDate, redeemPattern));
        }

    }

    /**
     * Turning renewal on needs three things: a subscription, which the must-input check prompts
     * for; an expiry date on the subscription; and a form that shows zero remaining amount and
     * zero remaining copies, meaning this is the last redemption. Failing any of these resets the
     * flag. That reset re-enters propertyChanged with false, which skips these checks.
     */
    private void checkCanIsRenewal() {
        boolean isRenewal = (Boolean)this.getModel().getValue("isrenewal");
        if (isRenewal) {
            if (!TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "finbillno")) {
                this.getModel().setValue("isrenewal", Boolean.FALSE);
                return;
            }

            DynamicObject finBillNoF7 = (DynamicObject)this.getModel().getValue("finbillno");
            Date expireDate = finBillNoF7.getDate("expiredate");
            if (EmptyUtil.isEmpty(expireDate)) {
                this.getView().showTipNotification(ResManager.loadKDString("申购单的到期日为空时，不允许打开“理财续期”。", "RedeemBillEdit_3", "tmc-cim-formplugin", new Object[0]));
                this.getModel().setValue("isrenewal", Boolean.FALSE);
                return;
            }

            BigDecimal surplusAmount = (BigDecimal)this.getModel().getValue("surplusamount");
            BigDecimal surplusCopies = (BigDecimal)this.getModel().getValue("surpluscopies");
            if (BigDecimal.ZERO.compareTo(surplusAmount) != 0 || BigDecimal.ZERO.compareTo(surplusCopies) != 0) {
                this.getModel().setValue("isrenewal", Boolean.FALSE);
                this.getView().showTipNotification(ResManager.loadKDString("请在最后一次赎回时开启理财续期。", "RedeemBillEdit_4", "tmc-cim-formplugin", new Object[0]));
            }
        }

    }

    /**
     * Amount redeem renewal requires isrollcapital and renewalamount; other redeem ways require
     * renewalcopies and renewaliopv. Without renewal, all four are optional.
     */
    private void isRenewalSetMustInput() {
        boolean isRenewal = (Boolean)this.getModel().getValue("isrenewal");
        if (isRenewal) {
            String redeemWay = (String)this.getModel().getValue("redeemway");
            if (RedeemWayEnum.amount_redeem.getValue().equals(redeemWay)) {
                TmcViewInputHelper.registerMustInput(this.getView(), true, new String[]{"isrollcapital", "renewalamount"});
            } else {
                TmcViewInputHelper.registerMustInput(this.getView(), true, new String[]{"renewalcopies", "renewaliopv"});
            }
        } else {
            TmcViewInputHelper.registerMustInput(this.getView(), false, new String[]{"isrollcapital", "renewalamount", "renewalcopies", "renewaliopv"});
        }

    }

    /**
     * With renewal on, the amount is the subscription's stored remaining amount, plus realrevenue
     * when capital is rolled. Example: 1000 + 25 = 1025. Without renewal it is zero.
     */
    private void setRenewalAmount() {
        boolean isRenewal = (Boolean)this.getModel().getValue("isrenewal");
        BigDecimal renewalAmount = BigDecimal.ZERO;
        if (isRenewal) {
            boolean isRollCapital = (Boolean)this.getModel().getValue("isrollcapital");
            DynamicObject finBillNoF7 = (DynamicObject)this.getModel().getValue("finbillno");
            renewalAmount = finBillNoF7.getBigDecimal("surplusamount");
            if (isRollCapital) {
                BigDecimal realRevenue = (BigDecimal)this.getModel().getValue("realrevenue");
                renewalAmount = renewalAmount.add(realRevenue);
            }
        }

        this.getModel().setValue("renewalamount", renewalAmount);
    }

    /**
     * For copies redeem only. Renewal copies are the subscription's remaining copies, at the
     * form's current iopv, or both zero without renewal. Setting them re-enters propertyChanged,
     * so calRenewalAmount recomputes renewalamount.
     */
    private void setRenewalCopiesAndIopv() {
        String redeemWay = (String)this.getModel().getValue("redeemway");
        if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
            boolean isRenewal = (Boolean)this.getModel().getValue("isrenewal");
            BigDecimal renewalCopies = BigDecimal.ZERO;
            BigDecimal renewalIopv = BigDecimal.ZERO;
            if (isRenewal) {
                DynamicObject finBillNoF7 = (DynamicObject)this.getModel().getValue("finbillno");
                renewalCopies = finBillNoF7.getBigDecimal("surpluscopies");
                renewalIopv = (BigDecimal)this.getModel().getValue("iopv");
            }

            this.getModel().setValue("renewalcopies", renewalCopies);
            this.getModel().setValue("renewaliopv", renewalIopv);
        }

    }

    /**
     * Used for bills past save status. The grid is cleared, then refilled from the cim_revenue
     * bill whose redeemid is this bill's id, with revenueamount copied as stored. If no such bill
     * exists, the grid stays empty.
     */
    private void calRevenuePlanInfoNotSave() {
        boolean isRevenue = (Boolean)this.getModel().getValue("isrevenue");
        if (isRevenue) {
            this.getModel().deleteEntryData("entrys");
            Long id = (Long)this.getModel().getValue("id");
            QFilter qFilter = new QFilter("redeemid", "=", id);
            DynamicObject revenueBill = TmcDataServiceHelper.loadSingle(CimEntityEnum.cim_revenue.getValue(), String.join(",", repayProps), qFilter.toArray());
            if (EmptyUtil.isNoEmpty(revenueBill)) {
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "revenueamount", revenueBill.getBigDecimal("revenueamount"));
                // Each value in addRow must follow the same order as these addField calls.
                TableValueSetter vs = new TableValueSetter(new String[0]);
                vs.addField("startdate", new Object[0]);
                vs.addField("enddate", new Object[0]);
                vs.addField("days", new Object[0]);
                vs.addField("finamount", new Object[0]);
                vs.addField("eplanrevenue", new Object[0]);
                vs.addField("convertdays", new Object[0]);
                vs.addField("erevenueamount", new Object[0]);
                DynamicObjectCollection interestCals = revenueBill.getDynamicObjectCollection("entrys");
                if (EmptyUtil.isNoEmpty(interestCals)) {
                    for (DynamicObject interestCal : interestCals) {
                        // Day counts are read as ints and amounts as BigDecimal, matching the
                        // grid's column types.
                        vs.addRow(new Object[]{interestCal.getDate("startdate"), interestCal.getDate("enddate"), interestCal.getInt("days"), interestCal.getBigDecimal("finamount"), interestCal.getBigDecimal("eplanrevenue"), interestCal.getInt("convertdays"), interestCal.getBigDecimal("erevenueamount")});
                    }
                }

                AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
                model.beginInit();
                model.batchCreateNewEntryRow("entrys", vs);
                model.endInit();
                this.getView().updateView("entrys");
            }

        }
    }

    /**
     * With revenue on, the required inputs must be filled, or isrevenue is reset to false. That
     * reset re-enters propertyChanged and ends in this method's else branch, which clears the
     * grid. Otherwise the old amount and rows are cleared and a new plan is built from the
     * subscription's endinstdate.
     */
    private void calRevenuePlanInfo() {
        boolean isRevenue = (Boolean)this.getModel().getValue("isrevenue");
        if (isRevenue) {
            if (!this.validateMustInput()) {
                this.getModel().setValue("isrevenue", Boolean.FALSE);
                return;
            }

            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "revenueamount", BigDecimal.ZERO);
            this.getModel().deleteEntryData("entrys");
            DynamicObject finBillNoF7 = (DynamicObject)this.getModel().getValue("finbillno");
            // The cast assumes the subscription's primary key is a Long.
            Long finBillId = (Long)finBillNoF7.getPkValue();
            DynamicObject finBill = TmcDataServiceHelper.loadSingle(finBillNoF7.getPkValue(), CimEntityEnum.cim_finsubscribe.getValue());
            Date lastEndIntDate = finBill.getDate("endinstdate");
            Date redeemDate = (Date)this.getModel().getValue("redeemdate");
            // validateMustInput has already required redeemdate, so it is set here. A redeem date
            // before the last interest end date builds no rows, and the tip appears only while the
            // bill is in the save status.
            if (lastEndIntDate != null && redeemDate.before(lastEndIntDate)) {
                String billStatus = (String)this.getModel().getValue("billstatus");
                if (!BillStatusEnum.SAVE.getValue().equals(billStatus)) {
                    return;
                }

                this.getView().showTipNotification(ResManager.loadKDString("赎回单的赎回日期必须大于当前申购单的上次收益日%s。", "RedeemBillEdit_2", "tmc-cim-formplugin", new Object[]{DateUtils.formatString(lastEndIntDate, "yyyy-MM-dd")}));
            } else {
                // An empty result from getIntBillInfo leaves the grid and revenueamount cleared.
                IntBillInfo intBill = this.getIntBillInfo(finBillId, lastEndIntDate, redeemDate);
                if (intBill != null) {
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "revenueamount", intBill.getAmount());
                    TableValueSetter vs = new TableValueSetter(new String[0]);
                    vs.addField("startdate", new Object[0]);
                    vs.addField("enddate", new Object[0]);
                    vs.addField("days", new Object[0]);
                    vs.addField("finamount", new Object[0]);
                    vs.addField("eplanrevenue", new Object[0]);
                    vs.addField("convertdays", new Object[0]);
                    vs.addField("erevenueamount", new Object[0]);
                    for (IntBillDetailInfo detail : intBill.getDetails()) {
                        // Detail values map to the columns by position: principle goes to
                        // finamount, rate to eplanrevenue, and basis day to convertdays.
                        vs.addRow(new Object[]{detail.getBeginDate(), detail.getEndDate(), detail.getDays(), detail.getPrinciple(), detail.getRate(), detail.getBasisDay(), detail.getAmount()});
                    }

                    AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
                    model.batchCreateNewEntryRow("entrys", vs);
                    this.getView().updateView("entrys");
                    // Building the plan is not counted as a user edit.
                    this.getModel().setDataChanged(false);
                }
            }
        } else {
            // With revenue off, no plan is kept: revenueamount becomes zero and the rows are
            // removed.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "revenueamount", BigDecimal.ZERO);
            this.getModel().deleteEntryData("entrys");
        }

    }

    /**
     * Chooses between two revenue calculations by the form's surplusamount. A nonzero remainder
     * (partial redemption) calculates on the redeemed amount up to the redeem date. A zero
     * remainder (full redemption) calculates over the period up to the redeem date, starting the
     * day after endinstdate when one is set; a null endinstdate is passed through unchanged.
     */
    private IntBillInfo getIntBillInfo(Long finBillId, Date lastEndIntDate, Date redeemDate) {
        BigDecimal amount = (BigDecimal)this.getModel().getValue("amount");
        BigDecimal surplusAmount = (BigDecimal)this.getModel().getValue("surplusamount");
        boolean hasSurplus = BigDecimal.ZERO.compareTo(surplusAmount) != 0;
        IntBillInfo intBill;
        if (hasSurplus) {
            intBill = RevenueCalcHelper.callInt(finBillId, redeemDate, amount);
        } else {
            if (EmptyUtil.isNoEmpty(lastEndIntDate)) {
                lastEndIntDate = DateUtils.getNextDay(lastEndIntDate, 1);
            }

            intBill = RevenueCalcHelper.callInt(finBillId, lastEndIntDate, redeemDate);
        }

        return intBill;
    }

    /**
     * Does nothing until a subscription is chosen. Amount redeem with revenue on takes realrevenue
     * from the same calculation as the plan. Any other redeem way sets it to amount − subscription
     * iopv × copies, using the subscription's stored iopv rather than the form's. Example: 1050 −
     * 1.00 × 1000 = 50.
     */
    private void calRealRevenue() {
        String redeemWay = (String)this.getModel().getValue("redeemway");
        DynamicObject finBillNoF7 = (DynamicObject)this.getModel().getValue("finbillno");
        if (EmptyUtil.isEmpty(finBillNoF7)) {
            return;
        }

        Long finBillId = (Long)finBillNoF7.getPkValue();
        DynamicObject finBill = TmcDataServiceHelper.loadSingle(CimEntityEnum.cim_finsubscribe.getValue(), "endinstdate,iopv", new QFilter[]{new QFilter("id", "=", finBillId)});
        if (RedeemWayEnum.amount_redeem.getValue().equals(redeemWay)) {
            boolean isRevenue = (Boolean)this.getModel().getValue("isrevenue");
            if (isRevenue) {
                Date lastEndIntDate = finBill.getDate("endinstdate");
                Date redeemDate = (Date)this.getModel().getValue("redeemdate");
                IntBillInfo intBill = this.getIntBillInfo(finBillId, lastEndIntDate, redeemDate);
                if (intBill != null) {
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "realrevenue", intBill.getAmount());
                }
            }
        } else {
            BigDecimal redeemAmount = (BigDecimal)this.getModel().getValue("amount");
            BigDecimal copies = (BigDecimal)this.getModel().getValue("copies");
            BigDecimal iopv = finBill.getBigDecimal("iopv");
            BigDecimal realRevenue = redeemAmount.subtract(iopv.multiply(copies));
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "realrevenue", realRevenue);
        }

    }

    /**
     * The four fields the revenue plan needs; the false argument is passed unchanged to the
     * helper.
     */
    private boolean validateMustInput() {
        return TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, new String[]{"finbillno", "amount", "redeemdate", "expiredate"});
    }

    /**
     * Save and submit both mark ispushrev before the operation runs; submit also handles a bill
     * not yet stored.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        switch (op.getOperateKey()) {
            case "save":
                this.setIsPushRevValue();
                break;
            case "submit":
                this.beforeDoSubmit(args);
                break;
            default:
                break;
        }

    }

    /**
     * ispushrev is set first, so the saved copy carries it. Without revenue, or once the bill
     * exists in cim_redeem, the submit goes ahead unchanged. When the submit is cancelled, the
     * second submit reaches this method again, and the bill now exists.
     */
    private void beforeDoSubmit(BeforeDoOperationEventArgs args) {
        this.setIsPushRevValue();
        boolean isRevenue = (Boolean)this.getModel().getValue("isrevenue");
        if (isRevenue) {
            Object pkId = this.getModel().getValue("id");
            // An unsaved bill gets a number and is saved before being submitted again
            if (!TmcDataServiceHelper.exists(pkId, CimEntityEnum.cim_redeem.getValue())) {
                args.setCancel(true);
                // The bill number comes from the code rule for cim_redeem, evaluated against the
                // current data entity.
                String newNumber = CodeRuleServiceHelper.getNumber(CimEntityEnum.cim_redeem.getValue(), this.getModel().getDataEntity(), (String)null);
                this.getModel().setValue("billno", newNumber);
                OperationResult invokeSave = this.getView().invokeOperation("beforesubmit");
                if (invokeSave.isSuccess()) {
                    this.getView().invokeOperation("submit");
                }
            }
        }

    }

    /**
     * ispushrev is true exactly when the plan grid has at least one row.
     */
    private void setIsPushRevValue() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entrys");
        if (entryEntity.size() > 0) {
            this.getModel().setValue("ispushrev", Boolean.TRUE);
        } else {
            this.getModel().setValue("ispushrev", Boolean.FALSE);
        }

    }

    /**
     * After save or submit the plan is rebuilt from the stored state, so the grid matches what was
     * persisted.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            this.calRevenuePlanInfo();
        }

    }

    /**
     * For amount redeem, a negative realized revenue switches combineinst on. Nothing here turns
     * it back off.
     */
    private void setCombineInstDuringChange() {
        String redeemWay = (String)this.getModel().getValue("redeemway");
        BigDecimal realRevAmt = (BigDecimal)this.getModel().getValue("realrevenue");
        if (RedeemWayEnum.isAmountRedeem(redeemWay) && realRevAmt.compareTo(BigDecimal.ZERO) < 0) {
            this.getModel().setValue("combineinst", Boolean.TRUE);
        }

    }

    /**
     * Without an org, a tip is shown and the picker is cancelled. Otherwise the list is limited to
     * the bill's org, and applications already referenced by any redeem bill in any org are
     * hidden.
     */
    private void addF7SelectFilter(BeforeF7SelectEvent event) {
        ListShowParameter showParam = (ListShowParameter)event.getFormShowParameter();
        List<QFilter> qFilters = showParam.getListFilterParameter().getQFilters();
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (EmptyUtil.isEmpty(org)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择赎回组织。", "RedeemBillEdit_6", "tmc-cim-formplugin", new Object[0]));
            event.setCancel(true);
        } else {
            QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
            // Selects redeem bills sourced from a cim_finapply bill or carrying a redeemapply
            // value; both ids are collected from each. Example: bill A sourced from application 11
            // and bill B with redeemapply 12 hide 11 and 12.
            QFilter redeemFilter = new QFilter("sourcebilltype", "=", "cim_finapply");
            redeemFilter.or("redeemapply", ">", 0);
            DynamicObjectCollection redeemBills = QueryServiceHelper.query("cim_redeem", "sourcebillid,redeemapply", new QFilter[]{redeemFilter});
            Set<Long> dbApplyIds = new HashSet<>(redeemBills.size());
            for (DynamicObject redeemBill : redeemBills) {
                // Ids that are empty are skipped, so zero is not added to the excluded set.
                if (EmptyUtil.isNoEmpty(redeemBill.getLong("sourcebillid"))) {
                    dbApplyIds.add(redeemBill.getLong("sourcebillid"));
                }

                if (EmptyUtil.isNoEmpty(redeemBill.getLong("redeemapply"))) {
                    dbApplyIds.add(redeemBill.getLong("redeemapply"));
                }
            }

            // The exclusion is added to the same filter list the picker uses, together with the
            // org condition.
            orgFilter.and(new QFilter("id", "not in", dbApplyIds));
            qFilters.add(orgFilter);
        }
    }
}
