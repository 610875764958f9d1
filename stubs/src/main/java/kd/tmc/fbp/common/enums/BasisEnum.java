// Replacement of the foundation library: interest day-count bases (actual days over a 360- or 365-day year).
package kd.tmc.fbp.common.enums;

public enum BasisEnum {
    Actual_360("Actual_360"), Actual_365("Actual_365");

    private final String value;

    BasisEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
