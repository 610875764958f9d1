/*
 * Supports the subscription form: restricting the product picker to one financial institution,
 * copying a product's short name, and parsing a planned revenue text into a number.
 */
package kd.tmc.cim.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 理财产品相关处理
 */
public class FinSubscribeHelper {

    /**
     * 理财产品F7只列出所选金融机构的产品，未选机构时不过滤
     */
    public static void setProductFilter(BeforeF7SelectEvent evt, DynamicObject finOrg) {
        // A null or empty institution leaves the picker unfiltered.
        if (EmptyUtil.isEmpty(finOrg)) {
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        // Adds to the list's existing filters, matching finorginfo against the institution's
        // primary key.
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("finorginfo", "=", finOrg.getPkValue()));
    }

    /**
     * 产品简称取所选产品的简称，无产品时清空
     */
    public static void productChgEvt(IDataModel model) {
        DynamicObject product = (DynamicObject) model.getValue("product");
        // Clearing the product also clears the short name instead of leaving the old one.
        model.setValue("productsimplename", EmptyUtil.isEmpty(product) ? null : product.getString("simplename"));
    }

    /**
     * 产品的预期收益率文本（"3.5"或"3.5%"）转为数值，不是数值时返回null
     */
    public static Object dealPlanRevenue(String planRevenueText) {
        if (EmptyUtil.isEmpty(planRevenueText)) {
            return null;
        }
        try {
            // Percent signs are removed before trimming, so " 3.5% " and "3.5" both give 3.5.
            return new BigDecimal(planRevenueText.replace("%", "").trim());
        } catch (NumberFormatException e) {
            // Text such as "about 3%" is not a number and gives null rather than an exception.
            return null;
        }
    }
}
