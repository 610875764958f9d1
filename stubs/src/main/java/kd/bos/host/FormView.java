// Stand-in for the host platform: opens forms and lists, creates their plug-ins from the
// metadata, drives them with events as a user acts, and reports what the user would see.
package kd.bos.host;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.chart.PieChart;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {

    /** The bill status each status operation leaves. */
    private static final Map<String, String> STATUSES = new HashMap<>();

    static {
        STATUSES.put("submit", "B");
        STATUSES.put("audit", "C");
        STATUSES.put("unsubmit", "A");
        STATUSES.put("unaudit", "B");
    }

    /** Where the host reports what the user sees. */
    public static PrintStream out = System.out;

    private final String pageId = UUID.randomUUID().toString();

    private final FormShowParameter parameter;

    private final DynamicObjectType formType;

    private final List<AbstractFormPlugin> plugins = new ArrayList<>();

    private AbstractFormDataModel model;

    private final Map<String, Control> controls = new HashMap<>();

    private final Map<String, List<BeforeF7SelectListener>> f7Listeners = new HashMap<>();

    private final Map<String, List<AbstractFormPlugin>> clickListeners = new HashMap<>();

    private final Map<String, Object> states = new LinkedHashMap<>();

    /** Each tip and error shown, in order. */
    private final List<String> messages = new ArrayList<>();

    /** Each form this view opened. */
    private final List<FormShowParameter> shownForms = new ArrayList<>();

    private FormView(FormShowParameter parameter, DynamicObjectType formType, List<String> pluginClasses) {
        this.parameter = parameter;
        this.formType = formType;
        SessionManager.getCurrent().register(pageId, this);
        for (String className : pluginClasses) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + className, e);
            }
        }
    }

    /**
     * Opens a form by its id: a saved bill when pk is given, a copy of a saved bill when copyPk is
     * given, else a new bill with its defaults (org = the current org).
     */
    public static FormView open(String formId, FormShowParameter parameter, Object pk, Object copyPk) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(formId);
        parameter.setFormId(formId);
        DynamicObject data;
        if (!isEmpty(pk)) {
            data = Store.load(formId, pk);
            parameter.setStatus(OperationStatus.EDIT);
        } else if (!isEmpty(copyPk)) {
            data = Store.load(formId, copyPk);
            data.set("id", 0L);
            if (type.getProperty("billno") != null) {
                data.set("billno", null);
            }
            if (type.getProperty("billstatus") != null) {
                data.set("billstatus", "A");
            }
            parameter.setStatus(OperationStatus.ADDNEW);
        } else {
            data = new DynamicObject(type);
            if (type.getProperty("org") != null) {
                data.set("org", RequestContext.get().getOrgId());
            }
            parameter.setStatus(OperationStatus.ADDNEW);
        }
        FormView view = new FormView(parameter, type, type.getPlugins());
        view.model = new AbstractFormDataModel(data, view::firePropertyChanged) {
        };
        view.fire(p -> p.registerListener(new EventObject(view)));
        if (!isEmpty(copyPk)) {
            view.fire(p -> p.afterCopyData(new EventObject(view)));
        } else if (isEmpty(pk)) {
            view.fire(p -> p.afterCreateNewData(new EventObject(view)));
        }
        view.fire(p -> p.afterBindData(new EventObject(view)));
        return view;
    }

    /** Opens a bill list: the list plug-ins set their filters, then the bills they let through are listed. */
    public static List<DynamicObject> openList(String entity, FormShowParameter parameter, List<QFilter> filters) {
        FormView view = listView(entity, parameter);
        SetFilterEvent e = new SetFilterEvent(filters, null);
        view.fire(p -> ((AbstractListPlugin) p).setFilter(e));
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        if (e.getMainOrgQFilter() != null) {
            all.add(e.getMainOrgQFilter());
        }
        List<DynamicObject> rows = Store.select(entity, all.toArray(new QFilter[0]));
        out.println("list " + entity + " filters " + all);
        rows.forEach(r -> out.println("  " + describe(r)));
        return rows;
    }

    /** Opens the filter of a list column: the candidates of its basedata that pass the plug-ins' filters. */
    public static List<DynamicObject> columnFilter(String entity, FormShowParameter parameter, String fieldName) {
        FormView view = listView(entity, parameter);
        SetFilterEvent e = new SetFilterEvent(new ArrayList<>(), fieldName);
        view.fire(p -> ((AbstractListPlugin) p).filterColumnSetFilter(e));
        String baseEntity = ((BasedataProp) view.formType.getProperty(fieldName.split("\\.")[0])).getBaseEntityId();
        List<DynamicObject> rows = Store.select(baseEntity, e.getQFilters().toArray(new QFilter[0]));
        out.println("column filter " + fieldName + " filters " + e.getQFilters());
        rows.forEach(r -> out.println("  " + describe(r)));
        return rows;
    }

    private static FormView listView(String entity, FormShowParameter parameter) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        parameter.setFormId(entity);
        FormView view = new FormView(parameter, type, type.getListPlugins());
        view.fire(p -> p.registerListener(new EventObject(view)));
        return view;
    }

    private void fire(java.util.function.Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    private void firePropertyChanged(kd.bos.entity.datamodel.events.PropertyChangedArgs args) {
        fire(p -> p.propertyChanged(args));
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public String getPageId() {
        return pageId;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** A recorded field state, such as "enable currency" or "must input amount". */
    public Object getState(String state, String key) {
        return states.get(state + " " + key);
    }

    /** Records a field state and reports it when it changes. */
    public void state(String state, String key, Object value) {
        if (!Objects.equals(states.put(state + " " + key, value), value)) {
            out.println(state + " " + key + " = " + format(value));
        }
    }

    // ---- what the user does ----

    /** A user's edit of a field (dates as yyyy-MM-dd text); a negative row means the current row. */
    public void userSet(String key, Object value, int row, int parentRow) {
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(key, value);
        fire(p -> p.beforeFieldPostBack(e));
        if (e.isCancel()) {
            out.println("edit " + key + " = " + value + " refused, kept " + format(model.getValue(key, row, parentRow)));
            return;
        }
        model.setCurrentRow(key, row, parentRow);
        model.setValue(key, value, row, parentRow);
    }

    public void userSet(String key, Object value) {
        userSet(key, value, -1, -1);
    }

    public void addF7Listener(String key, BeforeF7SelectListener listener) {
        f7Listeners.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
    }

    public void addClickListener(AbstractFormPlugin plugin, String... keys) {
        for (String key : keys) {
            clickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(plugin);
        }
    }

    /** Opens a basedata field's lookup: the plug-ins add filters or cancel, then the records that pass are listed. */
    public List<DynamicObject> lookup(String key) {
        BasedataProp prop = (BasedataProp) model.getProperty(key);
        ListShowParameter list = new ListShowParameter();
        list.setFormId(prop.getBaseEntityId());
        list.setAppId(parameter.getAppId());
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(prop, list);
        for (BeforeF7SelectListener listener : f7Listeners.getOrDefault(key, new ArrayList<>())) {
            listener.beforeF7Select(e);
        }
        List<QFilter> filters = list.getListFilterParameter().getQFilters();
        if (e.isCancel()) {
            out.println("lookup " + key + " cancelled");
            return new ArrayList<>();
        }
        List<DynamicObject> rows = Store.select(prop.getBaseEntityId(), filters.toArray(new QFilter[0]));
        out.println("lookup " + key + " filters " + filters);
        rows.forEach(r -> out.println("  " + describe(r)));
        return rows;
    }

    /** A lookup on an entry row: a given row (and parent row) becomes current first, as for an edit. */
    public List<DynamicObject> lookup(String key, int row, int parentRow) {
        if (row >= 0 || parentRow >= 0) {
            model.setCurrentRow(key, row, parentRow);
        }
        return lookup(key);
    }

    public void click(String key) {
        EventObject e = new EventObject(getControl(key));
        for (AbstractFormPlugin plugin : clickListeners.getOrDefault(key, new ArrayList<>())) {
            plugin.click(e);
        }
    }

    // ---- the view as the plug-ins see it ----

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            if ("billlistap".equals(k)) {
                return new BillList(k, this, formType);
            }
            if ("piechart".equals(formType.getControls().get(k))) {
                return new PieChart(k, this);
            }
            DynamicProperty prop = model == null ? null : model.getProperty(k);
            if (prop instanceof BasedataProp) {
                return new BasedataEdit(k, this);
            }
            if (prop != null && "date".equals(prop.getType())) {
                return new DateEdit(k, this);
            }
            return prop instanceof EntryProp ? new CardEntry(k, this) : new Control(k, this);
        });
    }

    @Override
    public void showTipNotification(String message) {
        messages.add(message);
        out.println("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add(message);
        out.println("error: " + message);
    }

    /**
     * Both updateView overloads do nothing here, unlike the platform, where they push model values
     * to the page; the printed output never depends on them.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            state("enable", key, value);
        }
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            state("visible", key, value);
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> props) {
        for (Map.Entry<String, Object> p : props.entrySet()) {
            state(p.getKey(), key, String.valueOf(p.getValue()));
        }
    }

    @Override
    public void showForm(FormShowParameter form) {
        shownForms.add(form);
        out.println("form opened: " + form.getFormId() + " " + form.getOpenStyle().getShowType() + " " + form.getCustomParams());
    }

    /**
     * Runs an operation: beforeDoOperation (a cancel stops it), the operation on the store, then
     * afterDoOperation with its result.
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        // Unlike a platform operation, this runs no operation plug-ins or validations. Unless a
        // plug-in cancels it, any key just sets the status mapped in STATUSES, if there is one,
        // and saves the bill to Store with a successful result.
        AbstractOperate operate = new AbstractOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            out.println("operation " + operateKey + " cancelled");
            return new OperationResult(false);
        }
        DynamicObject bill = model.getDataEntity();
        if (STATUSES.containsKey(operateKey)) {
            bill.set("billstatus", STATUSES.get(operateKey));
        }
        Store.save(bill);
        model.setDataChanged(false);
        parameter.setStatus(OperationStatus.EDIT);
        OperationResult result = new OperationResult(true);
        out.println("operation " + operateKey + " done: " + describe(bill) + " status " + bill.getString("billstatus"));
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operateKey, result)));
        return result;
    }

    // ---- reporting ----

    private static boolean isEmpty(Object v) {
        return v == null || "".equals(v) || "0".equals(v.toString()) || Boolean.FALSE.equals(v)
                || (v instanceof BigDecimal && ((BigDecimal) v).signum() == 0)
                || (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isEmpty());
    }

    public static String format(Object v) {
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return v instanceof DynamicObject ? describe((DynamicObject) v) : String.valueOf(v);
    }

    /** A record as a user would name it: its id with its number and name. */
    public static String describe(DynamicObject record) {
        StringBuilder sb = new StringBuilder(record.getDataEntityType().getName() + "#" + record.getPkValue());
        for (String f : new String[]{"billno", "number", "name"}) {
            if (record.getDataEntityType().getProperty(f) != null && record.get(f) != null) {
                sb.append(' ').append(record.get(f));
            }
        }
        return sb.toString();
    }

    /** A bill's non-empty fields, then its entry rows, each on a line. */
    public static void print(DynamicObject bill, String indent) {
        StringBuilder sb = new StringBuilder();
        List<EntryProp> entries = new ArrayList<>();
        for (Object p : bill.getDataEntityType().getProperties()) {
            String name = ((DynamicProperty) p).getName();
            if (p instanceof EntryProp) {
                entries.add((EntryProp) p);
            } else if (!isEmpty(bill.get(name))) {
                sb.append(sb.length() == 0 ? "" : ", ").append(name).append('=').append(format(bill.get(name)));
            }
        }
        out.println(sb);
        for (EntryProp entry : entries) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(entry.getName());
            for (int i = 0; i < rows.size(); i++) {
                out.print(indent + entry.getName() + "[" + i + "] ");
                print(rows.get(i), indent + "  ");
            }
        }
    }
}
