/*
 * Holds the single trade channel value online.
 */
package kd.tmc.cim.common.enums;

/**
 * 交易渠道
 */
public enum TradeChannelEnum {
    ONLINE("online");

    private final String value;

    TradeChannelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
