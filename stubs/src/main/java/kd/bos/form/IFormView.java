// Stand-in for the host platform: an open form, as its plug-ins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void updateView();

    void updateView(String key);

    void setEnable(Boolean value, String... keys);

    void setVisible(Boolean value, String... keys);

    void updateControlMetadata(String key, Map<String, Object> props);

    OperationResult invokeOperation(String operateKey);

    void showForm(FormShowParameter parameter);
}
