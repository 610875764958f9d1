/*
 * Restricts a bill list to the organizations the current user is authorized for. On list load it
 * sets a main-org filter only when the caller has not already filtered on "org.id", and only when
 * the entity has no main org or the list was opened to draw source bills. When an org column
 * filter is built, it narrows the selectable rows to the same authorized ids. Both paths take the
 * id list from TmcOrgDataHelper, using the current user, the form's app id, the entity name from
 * the "billlistap" control and the permission item.
 */
package kd.tmc.cim.formplugin.bill;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 列表按当前用户有权限的组织过滤
 */
public class MainOrgPermissionPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        // The base call runs first so the filters already on the event are in place before they
        // are inspected.
        super.setFilter(e);
        //筛选条件已含有主组织则直接返回
        List<QFilter> filters = e.getQFilters();
        for (QFilter filter : filters) {
            // An existing condition on "org.id", preset or chosen by the user, takes precedence,
            // and no org restriction is added.
            if(filter.getProperty().equals(getPrimaryOrgId())) {
                return;
            }
        }
        // The main org property name comes from the cached metadata of the entity shown in the
        // list.
        String mainOrg = EntityMetadataCache.getDataEntityType(getDataEntityName()).getMainOrg();
        Map param = getView().getFormShowParameter().getCustomParams();
        //无主组织或拉单时，按有权限的组织过滤
        if(EmptyUtil.isEmpty(mainOrg)
                || (param.containsKey("bos_call_source_type") && "botp_draw".equals(param.get("bos_call_source_type")))) {
            // A null result, from an empty app id or a null id list, leaves the list without the
            // main-org filter from this plugin.
            QFilter filter = initFilterForAuthorizedOrg();
            if (filter != null) {
                e.setMainOrgQFilter(filter);
            }
        }
    }

    //获取所有可访问主组织
    private QFilter initFilterForAuthorizedOrg() {
        // Builds "org.id in (authorized ids)" whenever the helper returns a non-null list, or
        // returns null otherwise.
        Long userPK = RequestContext.get().getCurrUserId();
        String appId = getView().getFormShowParameter().getAppId();
        if (EmptyUtil.isNoEmpty(appId)) {
            List<Long> orgIdList = TmcOrgDataHelper.getAuthorizedBankOrgIdList(userPK, appId, getDataEntityName(), getPermissionItem());
            if (orgIdList != null) {
                return new QFilter(getPrimaryOrgId(), "in", orgIdList);
            }
        }
        return null;
    }

    /**
     * 组织字段筛选时,只列出可访问的组织
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        // Only fields under the org reference, such as "org.name", are narrowed. The condition
        // uses the same authorized id list as initFilterForAuthorizedOrg, but is keyed on "id"
        // rather than "org.id".
        if (fieldName.startsWith("org.")) {
            Long userPK = RequestContext.get().getCurrUserId();
            String appId = getView().getFormShowParameter().getAppId();
            if (EmptyUtil.isNoEmpty(appId)) {
                List<Long> orgIdList = TmcOrgDataHelper.getAuthorizedBankOrgIdList(userPK, appId, getDataEntityName(), getPermissionItem());
                if (orgIdList != null) {
                    args.getQFilters().add(new QFilter("id", "in", orgIdList));
                }
            }
        }
    }

    private String getDataEntityName() {
        BillList billList = this.getControl("billlistap");
        return billList.getEntityType().getName();
    }

    private String getPrimaryOrgId() {
        return "org.id";
    }

    private String getPermissionItem() {
        String permItem = getView().getFormShowParameter().getPermissionItemId();
        // When the show parameter carries no permission item, a fixed default id is used.
        if (EmptyUtil.isEmpty(permItem)) {
            permItem = "47150e89000000ac";
        }
        return permItem;
    }

}
