// Stand-in for the host platform: the start. Loads a scenario's data, sets the request context,
// opens the form, list or card named (or runs a push), replays the user's steps, and prints what
// a user would see.
package kd.bos.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.form.FormShowParameter;
import kd.bos.form.chart.PieChart;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

/**
 * Replays a JSON scenario: Store is reset and loaded first, then exactly one of a push, a list
 * (with an optional column filter) or an opened form with its steps is run, checked in that order.
 */
public final class Start {

    private Start() {
    }

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: Start scenario.json");
            System.exit(2);
        }
        run(read(args[0]));
    }

    /** A JSON file, its keys in file order. */
    public static JSONObject read(String path) {
        try {
            return JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("cannot read " + path, e);
        }
    }

    public static void run(JSONObject scenario) {
        Store.reset();
        if (scenario.containsKey("dataFile")) {
            Store.load(read(scenario.getString("dataFile")));
        }
        if (scenario.containsKey("data")) {
            Store.load(scenario.getJSONObject("data"));
        }
        RequestContext.get().setCurrUserId(scenario.getLongValue("user"));
        RequestContext.get().setOrgId(scenario.getLongValue("org"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setAppId(scenario.getString("app"));
        parameter.setPermissionItemId(scenario.getString("permission"));
        Map<String, Object> params = new HashMap<>();
        if (scenario.containsKey("params")) {
            params.putAll(scenario.getJSONObject("params"));
        }
        parameter.setCustomParams(params);

        if (scenario.containsKey("push")) {
            JSONObject push = scenario.getJSONObject("push");
            Map<String, String> variables = new HashMap<>();
            if (push.containsKey("variables")) {
                push.getJSONObject("variables").forEach((k, v) -> variables.put(k, String.valueOf(v)));
            }
            for (DynamicObject bill : Botp.push(push.getString("rule"), push.getJSONArray("ids").toJavaList(Long.class), variables)) {
                FormView.out.print("target ");
                FormView.print(bill, "  ");
            }
        } else if (scenario.containsKey("list")) {
            String entity = scenario.getString("list");
            List<QFilter> filters = new ArrayList<>();
            JSONArray given = scenario.getJSONArray("filters");
            for (int i = 0; given != null && i < given.size(); i++) {
                JSONArray f = given.getJSONArray(i);
                filters.add(new QFilter(f.getString(0), f.getString(1), f.get(2)));
            }
            FormView.openList(entity, parameter, filters);
            if (scenario.containsKey("columnFilter")) {
                FormView.columnFilter(entity, parameter, scenario.getString("columnFilter"));
            }
        } else {
            FormView view = FormView.open(scenario.getString("open"), parameter, scenario.get("pk"), scenario.get("copy"));
            JSONArray steps = scenario.getJSONArray("steps");
            for (int i = 0; steps != null && i < steps.size(); i++) {
                step(view, steps.getJSONObject(i));
            }
            if (scenario.containsKey("qing")) {
                qing(view, scenario.getJSONObject("qing"));
            }
            for (String key : controls(view)) {
                PieChart chart = view.getControl(key);
                chart.getSeries().forEach(s -> FormView.out.println("chart " + key + " " + s.getName() + ": " + s.getData()));
            }
            FormView.out.print("bill ");
            FormView.print(view.getModel().getDataEntity(), "  ");
        }
    }

    private static List<String> controls(FormView view) {
        List<String> charts = new ArrayList<>();
        view.getModel().getDataEntityType().getControls().forEach((k, v) -> {
            if ("piechart".equals(v)) {
                charts.add(k);
            }
        });
        return charts;
    }

    private static void step(FormView view, JSONObject step) {
        int row = step.getIntValue("row") - (step.containsKey("row") ? 0 : 1);
        int parentRow = step.getIntValue("parentRow") - (step.containsKey("parentRow") ? 0 : 1);
        if (step.containsKey("set")) {
            view.userSet(step.getString("set"), step.get("value"), row, parentRow);
        } else if (step.containsKey("lookup")) {
            view.lookup(step.getString("lookup"), row, parentRow);
        } else if (step.containsKey("click")) {
            view.click(step.getString("click"));
        } else if (step.containsKey("do")) {
            view.invokeOperation(step.getString("do"));
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    private static void qing(FormView view, JSONObject qing) {
        IQingDataProvider provider = null;
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof IQingDataProvider) {
                provider = (IQingDataProvider) plugin;
            }
        }
        String dataSet = qing.getString("dataSet");
        FormView.out.println("qing meta: " + provider.getMeta(dataSet));
        FormView.out.println("qing data from " + qing.getIntValue("start") + ": " + provider.getData(dataSet, qing.getIntValue("start"), 100));
        FormView.out.println("qing linkage: " + provider.getLinkageInfo(view.getPageId(), qing.getString("ctrKey")));
        if (qing.containsKey("fire")) {
            provider.fireLinkageInfo(qing.getJSONArray("fire").toJavaList(String.class), view.getPageId(), qing.getString("formId"), view.getFormShowParameter().getAppId());
        }
    }
}
