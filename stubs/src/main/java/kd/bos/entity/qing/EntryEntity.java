// Stand-in for the host platform: an entity of an analysis data set.
package kd.bos.entity.qing;

import kd.bos.dataentity.entity.LocaleString;

public class EntryEntity {

    private String key;

    private LocaleString name;

    private String pkFieldName;

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setPkFieldName(String pkFieldName) {
        this.pkFieldName = pkFieldName;
    }

    @Override
    public String toString() {
        return key + "(" + name + ", pk " + pkFieldName + ")";
    }
}
