// Stand-in for the host platform: reads each entity's metadata from metadata/<entity>.json on the class path.
package kd.bos.entity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class EntityMetadataCache {

    private static final List<String> SIMPLE_TYPES = Arrays.asList("text", "integer", "long", "decimal", "boolean", "date", "any");

    private static final Map<String, DynamicObjectType> CACHE = new HashMap<>();

    /**
     * This stub returns a plain DynamicObjectType built from the JSON file and keeps it for as
     * long as the class stays loaded, while the platform's method returns a MainEntityType read
     * from the platform's own metadata.
     */
    public static synchronized DynamicObjectType getDataEntityType(String entityName) {
        DynamicObjectType type = CACHE.get(entityName);
        if (type == null) {
            JSONObject meta = readJson("metadata/" + entityName + ".json");
            type = new DynamicObjectType(entityName);
            type.setDisplayName(meta.getString("displayName"));
            type.setMainOrg(meta.getString("mainOrg"));
            if (meta.containsKey("plugins")) {
                type.getPlugins().addAll(meta.getJSONArray("plugins").toJavaList(String.class));
            }
            if (meta.containsKey("listPlugins")) {
                type.getListPlugins().addAll(meta.getJSONArray("listPlugins").toJavaList(String.class));
            }
            if (meta.containsKey("controls")) {
                for (Map.Entry<String, Object> c : meta.getJSONObject("controls").entrySet()) {
                    type.getControls().put(c.getKey(), c.getValue().toString());
                }
            }
            if (meta.containsKey("follows")) {
                for (Map.Entry<String, Object> f : meta.getJSONObject("follows").entrySet()) {
                    type.getFollows().put(f.getKey(), f.getValue().toString());
                }
            }
            addFields(type, meta.getJSONObject("fields"));
            CACHE.put(entityName, type);
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            Object kind = f.getValue();
            if (kind instanceof JSONObject) {
                DynamicObjectType rowType = new DynamicObjectType(f.getKey());
                addFields(rowType, (JSONObject) kind);
                type.addProperty(new EntryProp(f.getKey(), rowType));
            } else if (SIMPLE_TYPES.contains(kind.toString())) {
                type.addProperty(new DynamicProperty(f.getKey(), kind.toString()));
            } else {
                type.addProperty(new BasedataProp(f.getKey(), kind.toString()));
            }
        }
    }

    /** A JSON file on the class path, its keys in file order. */
    public static JSONObject readJson(String resource) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalArgumentException("no such resource: " + resource);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(resource, e);
        }
    }
}
