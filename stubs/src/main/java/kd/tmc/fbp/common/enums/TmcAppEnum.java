// Replacement of the foundation library: application ids.
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    TMC("tmc"), CIM("cim");

    private final String value;

    TmcAppEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
