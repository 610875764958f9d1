// Stand-in for the host platform: a target bill of a conversion with its extended values (ConvertSource).
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    private final Map<String, Object> values;

    public ExtendedDataEntity(DynamicObject dataEntity, Map<String, Object> values) {
        this.dataEntity = dataEntity;
        this.values = values;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getValue(String key) {
        return values.get(key);
    }
}
