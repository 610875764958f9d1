// Replacement of the foundation library: investment types of the investment varieties.
package kd.tmc.fbp.common.enums;

import java.util.Arrays;
import java.util.List;

public enum InvestTypeEnum {
    fixed("fixed"), agreement("agreement"), structural("structural"), notice("notice"), financing("financing");

    private final String value;

    InvestTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The fixed-income types. */
    public static List<String> getFixedGroup() {
        return Arrays.asList(fixed.value, agreement.value, structural.value);
    }
}
