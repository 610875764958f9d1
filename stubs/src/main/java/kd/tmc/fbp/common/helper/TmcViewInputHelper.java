// Replacement of the foundation library: must-input fields and quiet value setting on a form.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.host.FormView;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TmcViewInputHelper {

    public static void registerMustInput(IFormView view, boolean mustInput, String... keys) {
        for (String key : keys) {
            ((FormView) view).state("must input", key, mustInput);
        }
    }

    /** True when every field is filled; otherwise a tip names the empty ones. */
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean flag, String... keys) {
        List<String> empty = new ArrayList<>();
        for (String key : keys) {
            if (EmptyUtil.isEmpty(model.getValue(key))) {
                empty.add(key);
            }
        }
        if (empty.isEmpty()) {
            return true;
        }
        view.showTipNotification("请先填写：" + String.join("，", empty) + "。");
        return false;
    }

    /** Sets a value without change handlers and without marking the bill changed. */
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        AbstractFormDataModel formModel = (AbstractFormDataModel) model;
        boolean changed = formModel.isDataChanged();
        setQuietly(formModel, key, value);
        formModel.setDataChanged(changed);
    }

    /** Sets a value without change handlers and refreshes the field. */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        setQuietly((AbstractFormDataModel) model, key, value);
        view.updateView(key);
    }

    private static void setQuietly(AbstractFormDataModel model, String key, Object value) {
        model.beginInit();
        try {
            model.setValue(key, value);
        } finally {
            model.endInit();
        }
    }
}
