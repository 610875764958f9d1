// Stand-in for the host platform: a pie chart; keeps its series, the layout options are taken and ignored.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class PieChart extends Control {

    private final List<PieSeries> series = new ArrayList<>();

    public PieChart(String key, IFormView view) {
        super(key, view);
    }

    public List<PieSeries> getSeries() {
        return series;
    }

    public void clearData() {
        series.clear();
    }

    public PieSeries createSeries(String name) {
        PieSeries s = new PieSeries(name);
        series.add(s);
        return s;
    }

    /**
     * Does nothing in this stub; on the platform, bindData sends the series to the client's chart.
     */
    public void bindData(Object data) {
    }

    public void setMargin(Position position, String margin) {
    }

    public void setShowLegend(boolean show) {
    }

    public void setLegendPropValue(String prop, Object value) {
    }

    public void setLegendVertical(boolean vertical) {
    }

    public void setLegendAlign(XAlign x, YAlign y) {
    }

    public void setShowTooltip(boolean show) {
    }
}
