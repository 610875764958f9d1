/*
 * Shows the selected product's minimum and step purchase amounts as a tip on the amount field,
 * rebuilding the tip from scratch on each call.
 */
package kd.tmc.cim.common.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 理财超市产品
 */
public class SuperMarketHelper {

    /**
     * 金额字段提示所选产品的起购金额和递增金额，无产品时清空提示
     */
    public static void addAmountTips(IFormView view, IDataModel model) {
        DynamicObject product = (DynamicObject) model.getValue("product");
        // Stays empty when no product is chosen, which clears any earlier tip.
        String tips = "";
        if (EmptyUtil.isNoEmpty(product)) {
            BigDecimal minAmount = product.getBigDecimal("minamount");
            BigDecimal stepAmount = product.getBigDecimal("stepamount");
            // Trailing zeros are dropped and plain notation kept, so 1000.00 shows as 1000 rather
            // than 1E+3.
            tips = String.format(ResManager.loadKDString("起购金额：%s，递增金额：%s", "SuperMarketHelper_0", "tmc-cim-common", new Object[0]),
                    minAmount.stripTrailingZeros().toPlainString(), stepAmount.stripTrailingZeros().toPlainString());
        }
        Map<String, Object> props = new HashMap<>(1);
        props.put("tips", new LocaleString(tips));
        // Changes the amount control's metadata at runtime, replacing its tips property.
        view.updateControlMetadata("amount", props);
    }
}
