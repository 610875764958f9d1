// Replacement of the foundation library: links converted entry rows back to their source bill.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class TmcBotpHelper {

    /**
     * Records on each entry row that has no link yet the source bill's entity (from the target's
     * field), its id, and the source entry id (from the row's field).
     */
    public static void addLinkEntity(DynamicObject targetBill, String entryKey, String sourceBillTypeField, DynamicObject sourceBill, String entrySourceIdField) {
        for (DynamicObject row : targetBill.getDynamicObjectCollection(entryKey)) {
            if (row.getLong("lk_sourcebillid") == 0L) {
                row.set("lk_sourcebilltype", targetBill.getString(sourceBillTypeField));
                row.set("lk_sourcebillid", sourceBill.getPkValue());
                row.set("lk_sourceentryid", row.get(entrySourceIdField));
            }
        }
    }
}
