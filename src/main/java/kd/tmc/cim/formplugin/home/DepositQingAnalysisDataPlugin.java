/*
 * Provides lightweight-analysis (Qing) data for the deposit pie chart. getMeta declares one entry
 * entity, named after the hosting form's entity, with two columns: institution as a string and
 * remaining amount as a number. getData answers only the first request, with a column index map.
 * getLinkageInfo links the chart to cim_deposit, and fireLinkageInfo opens the linked form in a
 * new main tab, passing the clicked ids.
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
 * @Description 存款业务统计分析图表(饼图)的轻分析数据提供插件
 */
public class DepositQingAnalysisDataPlugin extends AbstractFormPlugin implements IQingDataProvider {

    private static final Log logger = LogFactory.getLog(DepositQingAnalysisDataPlugin.class);

    public QingMeta getMeta(String dataSetName) {
        QingMeta qingMeta = new QingMeta();
        EntryEntity entity = new EntryEntity();
        // The entity key and name come from the hosting model's entity type. createField uses the
        // same name, so both columns attach to this entity.
        entity.setKey(getModel().getDataEntityType().getName());
        entity.setName(new LocaleString(getModel().getDataEntityType().getName()));
        entity.setPkFieldName("id");
        qingMeta.addEntryEntity(entity);
        //字段 finorginfo
        Field financeOrg = createField("finorginfo", ResManager.loadKDString("存款机构", "DepositQingAnalysisDataPlugin_0", "tmc-cim-formplugin"),
                QingFieldType.String.toNumber(), false);
        qingMeta.addColumn(financeOrg);
        //字段 surplusamount
        Field surplusamount = createField("surplusamount", ResManager.loadKDString("剩余金额", "DepositQingAnalysisDataPlugin_1", "tmc-cim-formplugin"),
                QingFieldType.Number.toNumber(), false);
        qingMeta.addColumn(surplusamount);

        return qingMeta;
    }

    @Override
    public QingData getData(String dataSetName, int start, int limit) {
        // Only a request with start equal to 1 is answered; any other start returns null.
        if (start != 1) {
            return null;
        }
        QingData qingData = new QingData();
        // Maps each column key to its position, and these positions follow the order in which
        // getMeta added the columns: finorginfo first, surplusamount second.
        Map<String, Integer> dataIndex = new HashMap<>(5);
        dataIndex.put("finorginfo", 0);
        dataIndex.put("surplusamount", 1);

        qingData.setDataindex(dataIndex); //数据的索引信息

        // The returned QingData carries only the index map set above.
        return qingData;
    }

    public List<QingLinkageInfo> getLinkageInfo(String pageId, String ctrKey) {
        List<QingLinkageInfo> result = new ArrayList<>(4);
        // There is a single link target, so the loop produces exactly one QingLinkageInfo.
        List<String> linkReport = Collections.singletonList("cim_deposit");
        for (String reportId : linkReport) {
            QingLinkageInfo info = new QingLinkageInfo();

            //联动嵌入时存放公共参数，AppId\FormId\CtrKey\PageId,其中FormId是嵌入的目标页面
            Map<String,String> formKey = new LinkedHashMap<>(16);
            formKey.put("AppId", TmcAppEnum.TMC.getValue());
            formKey.put("FormId", reportId);
            formKey.put("CtrKey", ctrKey);
            formKey.put("PageId", pageId);
            info.setFormKey(JSONObject.toJSONString(formKey));

            // The link title is the display name of the target entity, read from the metadata
            // cache.
            info.setFormDisplayName(EntityMetadataCache.getDataEntityType(reportId).getDisplayName().toString()); //联动界面标题
            info.setFormPrimaryKey("id"); //联动形态的主键信息
            result.add(info);
        }
        return result;
    }

    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        // The form is opened from the view registered under pageId in the current session, not
        // from this plugin's own view.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage); //新页签
        parameter.setFormId(formId); //联动报表的标识
        Map<String, Object> customParams = new HashMap<>(16);
        // The clicked ids are passed as the custom parameter "id" of the opened report.
        customParams.put("id", ids); //联动报表的动态联动过滤参数
        parameter.setCustomParams(customParams);
        view.showForm(parameter);
    }

    /**
     * Builds one Qing column bound to the model's entity name. fieldType is a QingFieldType
     * number, and hide controls whether the column is hidden.
     */
    private Field createField(String key, String name, int fieldType, boolean hide) {
        Field field = new Field();
        field.setKey(key);
        field.setEntity(getModel().getDataEntityType().getName());
        field.setName(new LocaleString(name));
        field.setFieldType(fieldType);
        field.setHide(hide);
        return field;
    }
}
