/*
 * Adjusts receipt bills produced by a BOTP conversion from fund release bills (cim_release), after
 * the platform has converted them. All source release bills are loaded in one query and matched to
 * each target bill by its sourcebillid. For each bill the payer bank name is filled from the
 * account on the linked fixed-investment bill. When the release bill is marked combineinst and has
 * a real revenue, a revenue row is appended and the same amount is added to the bill's totals.
 */
package kd.tmc.cim.formplugin.convert;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 资金发行转收款单
 */
public class Release2RecBillConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        // The base handler runs first so the platform's own conversion work is done before the
        // target bills are changed here.
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Only data entities of the target main entity are handled, so entries of other entity
        // keys in the set are skipped.
        ExtendedDataEntity[] entries = entitySet.FindByEntityKey(getTgtMainType().getName());

        // A Set is used so that several target bills from the same release bill cause only one
        // load of that id.
        Set<Long> releaseBillIds = Arrays.stream(entries).map(d -> d.getDataEntity().getLong("sourcebillid")).collect(Collectors.toSet());
        // Loads just the listed fields, keyed by id, so every later read of the release bill must
        // use one of these fields.
        Map<Long, DynamicObject> releaseBillMap = TmcDataServiceHelper.loadDataAndMapById("cim_release"
                , "amount,totalamount,finaccountf7,finbillno,combineinst,realrevenue"
                , releaseBillIds);
        for(ExtendedDataEntity entity : entries){
            DynamicObject dataEntity = entity.getDataEntity();
            long billid = dataEntity.getLong("sourcebillid");
            DynamicObject releaseBill = releaseBillMap.get(billid);
            // 付款人
            DynamicObject fixedAcct = Optional.ofNullable(releaseBill.getDynamicObject("finbillno"))
                    .map(r -> r.getDynamicObject("finaccountf7")).orElse(null);

            // Runs only when the release bill has a finbillno whose finaccountf7 is filled;
            // otherwise payerbankname keeps the value the conversion gave it.
            if(fixedAcct != null){
                // 付款银行名称 = 付款账号对应固投单上账号信息页签中的开户银行字段值
                DynamicObject acct = QueryServiceHelper.queryOne("bd_accountbanks"
                        , "bank.name"
                        , new QFilter("id", "=", fixedAcct.getLong("id")).toArray());
                // The bank name comes from a separate bd_accountbanks query on the account id,
                // reading the bank.name reference field.
                dataEntity.set("payerbankname", acct.getString("bank.name"));
            }
            // 统筹存量项目 且投收益 收款单分录行 新增一行 金额为下游收益单真实收益
            BigDecimal revenueAmt = releaseBill.getBigDecimal("realrevenue");
            // Both conditions must hold: a non-empty realrevenue and a combineinst flag on the
            // release bill.
            if(EmptyUtil.isNoEmpty(revenueAmt)
                    && releaseBill.getBoolean("combineinst")){
                DynamicObjectCollection paymentEntrys = dataEntity.getDynamicObjectCollection("entry");
                // The revenue row is added only when the converted entry already has a row, and it
                // is given seq 2 to follow that row.
                if(paymentEntrys.size() > 0){
                    DynamicObject secondLine = paymentEntrys.addNew();
                    secondLine.set("seq", 2);
                    secondLine.set("e_sourcebillid", billid);
                    // No release-bill entry id is used, so the release bill id goes into both the
                    // source bill and source entry fields of the new row.
                    secondLine.set("e_sourcebillentryid", billid);
                    secondLine.set("e_receivableamt", revenueAmt);
                    secondLine.set("e_actamt", revenueAmt);
                    secondLine.set("e_remark", ResManager.loadKDString("收益", "Release2RecBillConvertPlugin_1", "tmc-cim-formplugin"));

                    // The link helper runs after the row is added, so the new row is in the entry
                    // it receives together with the release bill.
                    TmcBotpHelper.addLinkEntity(dataEntity, "entry", "sourcebilltype", releaseBill, "e_sourcebillentryid");
                }
                // The totals grow even when the entry was empty and no row was added; for example,
                // actrecamt 1000 and realrevenue 25 give 1025, and inneraccountamount grows the
                // same way.
                dataEntity.set("actrecamt", dataEntity.getBigDecimal("actrecamt").add(revenueAmt));
                dataEntity.set("inneraccountamount", dataEntity.getBigDecimal("inneraccountamount").add(revenueAmt));
            }

        }
    }



}
