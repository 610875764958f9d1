/*
 * Maps the two redeposit-at-expiry types to the stored values principal and principalint.
 */
package kd.tmc.cim.common.enums;

/**
 * 到期转存方式：本金转存/本息转存
 */
public enum ExpireRedepositTypeEnum {
    PRINCIPALREDEPOSIT("principal"), PRINCIPALINTREDEPOSIT("principalint");

    private final String value;

    ExpireRedepositTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Compares from the constant side, so a null value yields false.
     */
    public static boolean isPrincipalInt(String value) {
        return PRINCIPALINTREDEPOSIT.value.equals(value);
    }
}
