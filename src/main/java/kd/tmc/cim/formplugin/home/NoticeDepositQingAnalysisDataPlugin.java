/*
 * Supplies a light-analysis data set for the current form's entity, with two columns, deposit
 * institution and remaining amount, plus a link through to the notice deposit list. getMeta
 * declares the entry entity and its columns, and getData answers only the first request with a
 * column index map that has no rows attached. getLinkageInfo describes the target form, and
 * fireLinkageInfo opens it in a new main tab with the selected ids.
 */
package kd.tmc.cim.formplugin.home;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.qing.EntryEntity;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingLinkageInfo;
import kd.bos.entity.qing.QingMeta;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.enums.TmcAppEnum;

/**
 * <p> 轻分析设置数据集
 *
 */
public class NoticeDepositQingAnalysisDataPlugin extends AbstractFormPlugin implements IQingDataProvider {
    private static final Log logger = LogFactory.getLog(NoticeDepositQingAnalysisDataPlugin.class);

    @Override
    public QingMeta getMeta(String dataSetId) {
        // 设置数据集
        QingMeta qingMeta = new QingMeta();
        EntryEntity entity = new EntryEntity();
        // Key and display name both use the model's entity type name; createField uses the same
        // name so the columns attach to this entity.
        entity.setKey(getModel().getDataEntityType().getName());
        entity.setName(new LocaleString(getModel().getDataEntityType().getName()));
        entity.setPkFieldName("id");
        qingMeta.addEntryEntity(entity);
        // 设置字段 存款机构、剩余金额
        qingMeta.addColumn(createField("finorginfo", ResManager.loadKDString("存款机构", "NoticeDepositQingAnalysisDataPlugin_0", "tmc-cim-formplugin"), QingFieldType.String.toNumber(), false));
        qingMeta.addColumn(createField("surplusamount", ResManager.loadKDString("剩余金额", "NoticeDepositQingAnalysisDataPlugin_1", "tmc-cim-formplugin"), QingFieldType.Number.toNumber(), false));
        return qingMeta;
    }

    @Override
    public QingData getData(String dataSetId, int start, int limit) {
        // Only a request starting at 1 gets an answer; any other start returns null.
        if (start != 1) {
            return null;
        }

        QingData qingData = new QingData();
        // 数据索引
        Map<String, Integer> dataIndex = new HashMap<>(5);
        // Column positions, finorginfo at 0 and surplusamount at 1, follow the order in which
        // getMeta adds the columns.
        dataIndex.put("finorginfo", 0);
        dataIndex.put("surplusamount", 1);
        qingData.setDataindex(dataIndex);

        return qingData;
    }

    @Override
    public List<QingLinkageInfo> getLinkageInfo(String pageId, String ctrKey) {
        List<QingLinkageInfo> result = new ArrayList<>(4);
        // The list holds a single target form, so exactly one linkage entry is produced.
        List<String> linkReport = Collections.singletonList("cim_noticedeposit");
        // 跳转至通知存款列表
        for (String reportId : linkReport) {
            QingLinkageInfo info = new QingLinkageInfo();
            // The form key is serialized as JSON with AppId, FormId, CtrKey and PageId in
            // insertion order.
            Map<String, String> formKey = new LinkedHashMap<>(16);
            formKey.put("AppId", TmcAppEnum.TMC.getValue());
            formKey.put("FormId", reportId);
            formKey.put("CtrKey", ctrKey);
            formKey.put("PageId", pageId);
            info.setFormKey(JSONObject.toJSONString(formKey));
            // The display name is read from the target entity's metadata.
            info.setFormDisplayName(EntityMetadataCache.getDataEntityType(reportId).getDisplayName().toString());
            info.setFormPrimaryKey("id");
            result.add(info);
        }
        return result;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        // The originating view is looked up by pageId in the current session, and the target form
        // is opened from it.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId(formId);
        Map<String, Object> customParams = new HashMap<>(16);
        // The whole list of selected ids is passed under the single custom parameter "id".
        customParams.put("id", ids);
        parameter.setCustomParams(customParams);
        view.showForm(parameter);
    }

    /**
     * @param key       字段编码
     * @param name      字段名称
     * @param fieldType 字段类型 使用QingFieldType
     * @param hide      是否隐藏
     * @return Field
     * description 生成设置数据集字段
     */
    private Field createField(String key, String name, int fieldType, boolean hide) {
        Field field = new Field();
        field.setKey(key);
        // Each field is bound to the same entity name that getMeta registers as the entry entity.
        field.setEntity(getModel().getDataEntityType().getName());
        field.setName(new LocaleString(name));
        field.setFieldType(fieldType);
        field.setHide(hide);
        return field;
    }
}
