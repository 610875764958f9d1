// Stand-in for the host platform: a pie chart series; keeps its name and items, the drawing options are taken and ignored.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PieSeries {

    private final String name;

    private final List<ItemValue> data = new ArrayList<>();

    public PieSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<ItemValue> getData() {
        return data;
    }

    public void setData(ItemValue[] items) {
        data.clear();
        data.addAll(Arrays.asList(items));
    }

    public void setType(ChartType type) {
    }

    public void setRadius(String radius) {
    }

    public void setAnimationDuration(int duration) {
    }

    public void setPropValue(String prop, Object value) {
    }

    public void addFuncPath(List<Object> path) {
    }

    public void setLabel(Label label) {
    }
}
