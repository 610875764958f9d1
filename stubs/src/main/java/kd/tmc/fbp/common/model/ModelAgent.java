// Replacement of the foundation library: reads fields alike from a bill or from a form's model.
package kd.tmc.fbp.common.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class ModelAgent {

    private final DynamicObject bill;

    private final IDataModel model;

    public ModelAgent(DynamicObject bill) {
        this.bill = bill;
        this.model = null;
    }

    public ModelAgent(IDataModel model) {
        this.bill = null;
        this.model = model;
    }

    public Object getValue(String key) {
        return bill != null ? bill.get(key) : model.getValue(key);
    }
}
