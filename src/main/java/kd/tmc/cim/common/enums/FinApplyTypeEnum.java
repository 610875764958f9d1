/*
 * Holds the single apply type value redeem.
 */
package kd.tmc.cim.common.enums;

/**
 * 申赎类型
 */
public enum FinApplyTypeEnum {
    REDEEM("redeem");

    private final String value;

    FinApplyTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
