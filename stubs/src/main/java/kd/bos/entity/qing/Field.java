// Stand-in for the host platform: a column of an analysis data set.
package kd.bos.entity.qing;

import kd.bos.dataentity.entity.LocaleString;

public class Field {

    private String key;

    private String entity;

    private LocaleString name;

    private int fieldType;

    private boolean hide;

    public void setKey(String key) {
        this.key = key;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    @Override
    public String toString() {
        return entity + "." + key + "(" + name + ", type " + fieldType + (hide ? ", hidden" : "") + ")";
    }
}
