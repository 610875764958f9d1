// Stand-in for the host platform: the filters of a list or of a list column's filter.
package kd.bos.form.events;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent {

    private final List<QFilter> qFilters;

    private final String fieldName;

    private QFilter mainOrgQFilter;

    public SetFilterEvent(List<QFilter> qFilters, String fieldName) {
        this.qFilters = qFilters;
        this.fieldName = fieldName;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getFieldName() {
        return fieldName;
    }

    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }

    public void setMainOrgQFilter(QFilter mainOrgQFilter) {
        this.mainOrgQFilter = mainOrgQFilter;
    }
}
