// Stand-in for the host platform: runs a conversion (push) by its rule in botp/<rule>.json:
// maps the source bills onto new target bills, runs the rule's plug-in, and saves the targets.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

public final class Botp {

    private Botp() {
    }

    public static List<DynamicObject> push(String ruleName, List<Long> sourceIds, Map<String, String> variables) {
        JSONObject rule = EntityMetadataCache.readJson("botp/" + ruleName + ".json");
        DynamicObjectType srcType = EntityMetadataCache.getDataEntityType(rule.getString("source"));
        DynamicObjectType tgtType = EntityMetadataCache.getDataEntityType(rule.getString("target"));
        AbstractConvertPlugIn plugin;
        try {
            plugin = (AbstractConvertPlugIn) Class.forName(rule.getString("plugin")).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("plug-in " + rule.getString("plugin"), e);
        }
        OperateOption option = new OperateOption();
        option.getVariables().putAll(variables);
        plugin.initialize(option, srcType, tgtType);

        AfterBuildQueryParemeterEventArgs query = new AfterBuildQueryParemeterEventArgs();
        plugin.afterBuildQueryParemeter(query);
        JSONObject fields = rule.getJSONObject("fields");
        Set<String> srcFields = new LinkedHashSet<>();
        for (Object path : fields.values()) {
            srcFields.add(path.toString());
        }
        srcFields.addAll(query.getSrcFields());
        DynamicObjectType srcRowType = new DynamicObjectType(srcType.getName());
        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        for (String f : srcFields) {
            DynamicProperty prop = new DynamicProperty(f, "any");
            srcRowType.addProperty(prop);
            fldProperties.put(f, prop);
        }

        ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
        List<DynamicObject> bills = new ArrayList<>();
        // Each source bill yields exactly one target bill in this stub, unlike the platform's
        // conversion, which can split or merge bills by the rule's grouping settings.
        for (Long id : sourceIds) {
            DynamicObject src = Store.load(srcType.getName(), id);
            if (src == null) {
                throw new IllegalArgumentException(srcType.getName() + " has no bill " + id);
            }
            DynamicObject srcRow = new DynamicObject(srcRowType);
            for (String f : srcFields) {
                srcRow.set(f, src.get(f));
            }
            DynamicObject target = new DynamicObject(tgtType);
            map(target, src, fields);
            JSONObject entries = rule.getJSONObject("entries");
            for (String entry : entries == null ? Collections.<String>emptySet() : entries.keySet()) {
                JSONObject entryRule = entries.getJSONObject(entry);
                String from = entryRule.getString("from");
                List<DynamicObject> srcRows = from == null || from.isEmpty()
                        ? Collections.singletonList(src) : src.getDynamicObjectCollection(from);
                DynamicObjectCollection rows = target.getDynamicObjectCollection(entry);
                for (DynamicObject row : srcRows) {
                    DynamicObject newRow = rows.addNew();
                    map(newRow, row, entryRule.getJSONObject("fields"));
                    if (newRow.getDynamicObjectType().getProperty("seq") != null) {
                        newRow.set("seq", rows.size());
                    }
                }
            }
            if (tgtType.getProperty("sourcebillid") != null) {
                target.set("sourcebillid", id);
            }
            if (tgtType.getProperty("sourcebilltype") != null) {
                target.set("sourcebilltype", srcType.getName());
            }
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("ConvertSource", new ArrayList<>(Collections.singletonList(srcRow)));
            targets.add(tgtType.getName(), new ExtendedDataEntity(target, values));
            bills.add(target);
        }
        plugin.afterFieldMapping(new AfterFieldMappingEventArgs(targets, fldProperties));
        plugin.afterConvert(new AfterConvertEventArgs(targets));
        for (DynamicObject bill : bills) {
            Store.save(bill);
        }
        return bills;
    }

    private static void map(DynamicObject target, DynamicObject src, JSONObject fields) {
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            target.set(f.getKey(), src.get(f.getValue().toString()));
        }
    }
}
