/*
 * Base class for the form tests. Before each test it reloads scenarios/data.json into Store and
 * acts as user 1 of org 10 in app cim. It also offers helpers to push bills, collect primary keys,
 * compare amounts and parse dates.
 */
package kd.tmc.cim.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Botp;
import kd.bos.host.FormView;
import kd.bos.host.Start;
import kd.bos.host.Store;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * Loads the scenarios' data into the host stand-in and acts as user 1 of org 10 in app cim.
 */
public abstract class HostTest {

    protected FormShowParameter param;

    @BeforeEach
    void loadData() {
        // Discards FormView's printed output.
        FormView.out = new PrintStream(new ByteArrayOutputStream());
        // The store is reset before loading so that records changed or added by an earlier test do
        // not carry over.
        Store.reset();
        Store.load(Start.read("scenarios/data.json"));
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(10L);
        param = new FormShowParameter();
        param.setAppId("cim");
    }

    /**
     * variables is read as name, value pairs, and the single source id is passed to Botp.push as a
     * one-element list.
     */
    protected static List<DynamicObject> push(String rule, long id, String... variables) {
        Map<String, String> vars = new HashMap<>();
        for (int i = 0; i < variables.length; i += 2) {
            vars.put(variables[i], variables[i + 1]);
        }
        List<Long> ids = new ArrayList<>();
        ids.add(id);
        return Botp.push(rule, ids, vars);
    }

    protected static List<Object> ids(List<DynamicObject> rows) {
        List<Object> ids = new ArrayList<>();
        rows.forEach(r -> ids.add(r.getPkValue()));
        return ids;
    }

    /**
     * compareTo ignores scale, so "1000" matches 1000.00. The actual value has to be a BigDecimal.
     */
    protected static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), "expected " + expected + " but was " + actual);
    }

    protected static Date date(String text) {
        return DateUtils.stringToDate(text, "yyyy-MM-dd");
    }
}
