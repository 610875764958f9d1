/*
 * Maps the two redemption ways to their stored strings and offers checks that test a raw field
 * value against each.
 */
package kd.tmc.cim.common.enums;

/**
 * 赎回方式：按金额赎回/按份赎回
 */
public enum RedeemWayEnum {
    amount_redeem("amount_redeem"), copies_redeem("copies_redeem");

    private final String value;

    RedeemWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Null or any other string gives false; RedeemBillHelper relies on this to return zero planned
     * revenue for every other way.
     */
    public static boolean isAmountRedeem(String value) {
        return amount_redeem.value.equals(value);
    }

    public static boolean isCopiesRedeem(String value) {
        return copies_redeem.value.equals(value);
    }
}
