// Stand-in for the host platform: base of the form plug-ins; the host runs their events.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.host.FormView;

public abstract class AbstractFormPlugin {

    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /**
     * Needs the view to be the host FormView, unlike the platform, which adds this plug-in as
     * click listener to each key's control.
     */
    public void addClickListeners(String... keys) {
        ((FormView) view).addClickListener(this, keys);
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterCopyData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    public void propertyChanged(PropertyChangedArgs args) {
    }

    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
    }

    public void click(EventObject evt) {
    }
}
