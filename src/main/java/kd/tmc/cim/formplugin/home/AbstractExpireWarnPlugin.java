/*
 * Fills a home-page card with bills whose expiry falls between today and 30 days later. When new
 * data is created it asks the subclass for the entity, the expiry field, a comma-separated field
 * list and a base filter, queries matching bills in ascending expiry order, and copies each listed
 * field into a new row of the card entry.
 */
package kd.tmc.cim.formplugin.home;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * @Description 到期预警卡片：列出今天起30天内到期的单据，按到期日升序
 */
public abstract class AbstractExpireWarnPlugin extends AbstractFormPlugin {

    /**
     * 预警天数
     */
    private static final int WARN_DAYS = 30;

    /**
     * 卡片分录
     */
    private static final String ENTRY_NAME = "entryentity";

    public abstract String getExpireDateFieldName();

    public abstract String getSelectedField();

    public abstract String getEntityName();

    /**
     * The date conditions are added onto the returned filter, so it must not be null.
     */
    public abstract QFilter getCustomFilter();

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Date today = DateUtils.getCurrentDate();
        QFilter filter = getCustomFilter();
        // Both bounds are inclusive, so a bill expiring exactly 30 days ahead is listed.
        filter.and(new QFilter(getExpireDateFieldName(), ">=", today));
        filter.and(new QFilter(getExpireDateFieldName(), "<=", DateUtils.getNextDay(today, WARN_DAYS)));
        DynamicObjectCollection bills = QueryServiceHelper.query(getEntityName(), getSelectedField(), filter.toArray(),
                getExpireDateFieldName() + " asc", -1);
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY_NAME);
        for (DynamicObject bill : bills) {
            DynamicObject row = rows.addNew();
            // Each name is used unchanged on both the query result and the entry row, so entry
            // fields must carry the same names.
            for (String field : getSelectedField().split(",")) {
                row.set(field, bill.get(field));
            }
        }
    }
}
