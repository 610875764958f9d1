// Stand-in for the host platform: an entry shown as cards.
package kd.bos.form.cardentry;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class CardEntry extends Control {

    public CardEntry(String key, IFormView view) {
        super(key, view);
    }

    public void selectCard(int index) {
        ((AbstractFormDataModel) getView().getModel()).setEntryCurrentRowIndex(getKey(), index);
    }
}
