/*
 * Enumerates six finance service statuses, each stored as the string of its constant name, such as
 * subscribe_ing.
 */
package kd.tmc.cim.common.enums;

/**
 * 理财业务状态
 */
public enum FinServiceStatusEnum {
    subscribe_ing("subscribe_ing"), subscribe_done("subscribe_done"), subscribe_part("subscribe_part"), pledge_ing("pledge_ing"), subscribe_end("subscribe_end"), subscribe_fail("subscribe_fail");

    private final String value;

    FinServiceStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
