// Stand-in for the host platform: a date field.
package kd.bos.form.field;

import java.util.Date;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.host.FormView;

public class DateEdit extends Control {

    public DateEdit(String key, IFormView view) {
        super(key, view);
    }

    public void setMinDate(Date date) {
        ((FormView) getView()).state("min date", getKey(), date);
    }
}
