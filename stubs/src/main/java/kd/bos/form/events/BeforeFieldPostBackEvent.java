// Stand-in for the host platform: a user's edit is about to reach the model; a plug-in may cancel it.
package kd.bos.form.events;

public class BeforeFieldPostBackEvent {

    private final String key;

    private final Object value;

    private boolean cancel;

    public BeforeFieldPostBackEvent(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
