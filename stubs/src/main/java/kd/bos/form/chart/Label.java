// Stand-in for the host platform: a chart label.
package kd.bos.form.chart;

public class Label {

    private boolean show;

    public void setShow(boolean show) {
        this.show = show;
    }
}
