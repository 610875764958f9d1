// Stand-in for the host platform: a named value of a chart.
package kd.bos.form.chart;

import java.math.BigDecimal;

public class ItemValue {

    private final String name;

    private final BigDecimal value;

    public ItemValue(String name, BigDecimal value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public BigDecimal getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value.stripTrailingZeros().toPlainString();
    }
}
