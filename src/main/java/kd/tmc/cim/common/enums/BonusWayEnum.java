/*
 * Lists the two bonus ways, by amount and by copies, each stored as its constant name.
 */
package kd.tmc.cim.common.enums;

/**
 * 分红方式：按金额分红/按份分红
 */
public enum BonusWayEnum {
    amount_bonus("amount_bonus"), copies_bonus("copies_bonus");

    private final String value;

    BonusWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
