// Stand-in for the host platform: the type of an entity or of an entry row, read from its metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;

    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    private String displayName;

    private String mainOrg = "";

    private final List<String> plugins = new ArrayList<>();

    private final List<String> listPlugins = new ArrayList<>();

    private final Map<String, String> controls = new LinkedHashMap<>();

    private final Map<String, String> follows = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
        this.displayName = name;
        addProperty(new DynamicProperty("id", "long"));
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg == null ? "" : mainOrg;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    /** The named property, or null when the entity has none. */
    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection list = new DataEntityPropertyCollection();
        for (IDataEntityProperty p : properties.values()) {
            list.add(p);
        }
        return list;
    }

    /** Plug-in classes of the entity's edit form, in order. */
    public List<String> getPlugins() {
        return plugins;
    }

    /** Plug-in classes of the entity's list, in order. */
    public List<String> getListPlugins() {
        return listPlugins;
    }

    /** Controls of the form that are not fields: key to kind. */
    public Map<String, String> getControls() {
        return controls;
    }

    /** Fields that follow a property of a chosen record: field to reference.property, such as "finbillno.redeemway". */
    public Map<String, String> getFollows() {
        return follows;
    }
}
