// Stand-in for the host platform: one change of a field.
package kd.bos.entity.datamodel.events;

public class ChangeData {

    private final Object oldValue;

    private final Object newValue;

    private final int rowIndex;

    public ChangeData(Object oldValue, Object newValue, int rowIndex) {
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.rowIndex = rowIndex;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
