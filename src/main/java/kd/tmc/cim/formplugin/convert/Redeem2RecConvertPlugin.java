/*
 * After redeem bills are pushed to receipt bills, adds the redemption revenue into each receipt.
 * The source redeem bills are loaded in one batch. For each receipt whose redeem bill has
 * realrevenue and either combined interest or copies redemption, a revenue row is appended to a
 * non-empty entry, and the revenue is added to actrecamt and inneraccountamount.
 */
package kd.tmc.cim.formplugin.convert;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class Redeem2RecConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entries = entitySet.FindByEntityKey(getTgtMainType().getName());
        // The set removes duplicate ids, so receipts from the same redeem bill share one load.
        Set<Long> redeemBillIds = Arrays.stream(entries).map(d -> d.getDataEntity().getLong("sourcebillid"))
                .collect(Collectors.toSet());
        Map<Long, DynamicObject> redeemBillMap = TmcDataServiceHelper.loadDataAndMapById(
                "cim_redeem", "id,redeemway,combineinst,realrevenue", redeemBillIds);
        // 计算新增金额
        for (ExtendedDataEntity entity : entries) {
            DynamicObject dataEntity = entity.getDataEntity();
            long billid = dataEntity.getLong("sourcebillid");
            DynamicObject redeemBill = redeemBillMap.get(billid);
            BigDecimal revenueAmt = redeemBill.getBigDecimal("realrevenue");
            // Revenue is added only when realrevenue is present and the redeem bill either
            // combines interest or was redeemed by copies.
            if (EmptyUtil.isNoEmpty(revenueAmt)
                    && (redeemBill.getBoolean("combineinst") || RedeemWayEnum.isCopiesRedeem(redeemBill.getString("redeemway")))) {
                DynamicObjectCollection paymentEntrys = dataEntity.getDynamicObjectCollection("entry");
                // 收款明细中已有数据时，追加一行收益明细
                if (paymentEntrys.size() > 0) {
                    DynamicObject secondLine = paymentEntrys.addNew();
                    secondLine.set("seq", 2);
                    secondLine.set("e_sourcebillid", billid);
                    secondLine.set("e_sourcebillentryid", billid);
                    secondLine.set("e_receivableamt", revenueAmt);
                    secondLine.set("e_actamt", revenueAmt);
                    secondLine.set("e_remark", ResManager.loadKDString("收益",
                            "Release2RecBillConvertPlugin_1", "tmc-cim-formplugin", new Object[0]));
                    TmcBotpHelper.addLinkEntity(dataEntity, "entry", "sourcebilltype", redeemBill, "e_sourcebillentryid");
                }
                // 实收金额、内部账户金额加上收益金额
                dataEntity.set("actrecamt", dataEntity.getBigDecimal("actrecamt").add(revenueAmt));
                dataEntity.set("inneraccountamount", dataEntity.getBigDecimal("inneraccountamount").add(revenueAmt));
            }
        }
    }

}
