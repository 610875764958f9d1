// Stand-in for the host platform: chart option values.
package kd.bos.form.chart;

public enum YAlign {
    top, middle, bottom
}
