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
     * 金额字段提示所选产品的起购金额和递增金额，无产品时不提示
     */
    public static void addAmountTips(IFormView view, IDataModel model) {
        DynamicObject product = (DynamicObject) model.getValue("product");
        if (EmptyUtil.isEmpty(product)) {
            return;
        }
        BigDecimal minAmount = product.getBigDecimal("minamount");
        BigDecimal stepAmount = product.getBigDecimal("stepamount");
        Map<String, Object> props = new HashMap<>(1);
        props.put("tips", new LocaleString(String.format(ResManager.loadKDString("起购金额：%s，递增金额：%s", "SuperMarketHelper_0", "tmc-cim-common", new Object[0]),
                minAmount.stripTrailingZeros().toPlainString(), stepAmount.stripTrailingZeros().toPlainString())));
        view.updateControlMetadata("amount", props);
    }
}
