/*
 * Holds the entity keys cim_redeem, cim_revenue and cim_finsubscribe, used as metadata names when
 * loading bills.
 */
package kd.tmc.cim.common.enums;

/**
 * 理财模块的单据标识
 */
public enum CimEntityEnum {
    cim_redeem("cim_redeem"), cim_revenue("cim_revenue"), cim_finsubscribe("cim_finsubscribe");

    private final String value;

    CimEntityEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
