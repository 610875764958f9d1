/*
 * Lists the three revenue sorts, plain, redeposit and redemption revenue, each stored under its
 * constant name.
 */
package kd.tmc.cim.common.enums;

/**
 * 收益分类：收益/转存收益/赎回收益
 */
public enum RevenueSortEnum {
    revenue("revenue"), redeposit_revenue("redeposit_revenue"), redeem_revenue("redeem_revenue");

    private final String value;

    RevenueSortEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
