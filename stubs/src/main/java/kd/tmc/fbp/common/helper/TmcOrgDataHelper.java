// Replacement of the foundation library: the organisations granted to a user (records of tmc_orggrant) and the current one.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class TmcOrgDataHelper {

    /**
     * Only the user's tmc_orggrant records count in this stub. appId, entityName and permItem are
     * ignored, so no permission item is checked as it is on the platform.
     */
    public static List<Long> getAuthorizedBankOrgIdList(Long userId, String appId, String entityName, String permItem) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject grant : Store.select("tmc_orggrant", new QFilter("user", "=", userId).toArray())) {
            orgIds.add(grant.getLong("org"));
        }
        return orgIds;
    }

    public static List<Long> getAuthorizedBankOrgId(Long userId, String appId, String entityName, String permItem) {
        return getAuthorizedBankOrgIdList(userId, appId, entityName, permItem);
    }

    public static long getCurrentOrgId() {
        return RequestContext.get().getOrgId();
    }
}
