// Stand-in for the host platform: a basedata field with its lookup.
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.host.FormView;

public class BasedataEdit extends Control {

    public BasedataEdit(String key, IFormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        ((FormView) getView()).addF7Listener(getKey(), listener);
    }

    /** Opens the lookup. */
    public void click() {
        ((FormView) getView()).lookup(getKey());
    }
}
