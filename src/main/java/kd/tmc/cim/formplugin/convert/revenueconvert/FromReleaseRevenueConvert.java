/*
 * Fills revenue bills from release bills. convert gathers the release ids carried in the
 * conversion parameters and loads those release bills in one batch. For each revenue it finds the
 * source parameter by the revenue's sourcebillid, then the matching release bill.
 * dealByReleaseBill sets the header values, copies the release header and entry rows, and applies
 * the extra field values, in that order. calcRealRate then runs on the filled bill.
 */
package kd.tmc.cim.formplugin.convert.revenueconvert;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.bean.RevenueConvertParam;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 释放单转换为收益单
 */
public class FromReleaseRevenueConvert extends AbstractRevenueConvert {

    /**
     * 释放单转收益单的处理逻辑,使用释放单信息生成收益单
     *
     * @param revenues     收益单数据包
     * @param convertParam 公共入参
     */
    @Override
    public void convert(List<DynamicObject> revenues, RevenueConvertParam convertParam) {
        Map<Long, RevenueConvertParam.SourceParam> sourceParamMap = convertParam.getSourceParamMap();
        //获取释放单ID
        Set<Long> releaseIds = convertParam.getParams().stream().filter(d -> EmptyUtil.isNoEmpty(d.getValue("srcreleaseid"))).map(d -> Long.parseLong(d.getValue("srcreleaseid"))).collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(releaseIds)) {
            //没有有效的释放单数据
            return;
        }
        DynamicObject[] releaseBills = TmcDataServiceHelper.load(releaseIds.toArray(), EntityMetadataCache.getDataEntityType("cim_release"));
        // Indexing the loaded bills by id lets each revenue find its release bill without loading
        // it again.
        Map<Long, DynamicObject> releaseBillMap = Arrays.stream(releaseBills).collect(Collectors.toMap(d -> d.getLong("id"), d -> d));
        for (DynamicObject revenue : revenues) {
            // Every revenue's sourcebillid must map to a parameter whose srcreleaseid is numeric,
            // since the value is parsed without a check.
            RevenueConvertParam.SourceParam sourceParam = sourceParamMap.get(revenue.getLong("sourcebillid"));
            Long releaseBillId = Long.parseLong(sourceParam.getValue("srcreleaseid"));
            DynamicObject releaseBill = releaseBillMap.get(releaseBillId);
            dealByReleaseBill(revenue, releaseBill, sourceParam.getOption());
            // calcRealRate runs only after the copy, so it works on the copied entry rows and
            // amounts.
            calcRealRate(revenue);
        }
    }

    /**
     * 使用释放单信息生成收益单
     *
     * @param opMap       转换参数
     * @param releaseBill 释放单
     */
    private void dealByReleaseBill(DynamicObject revenue, DynamicObject releaseBill, Map<String, String> opMap) {
        revenue.set("billstatus", BillStatusEnum.SUBMIT.getValue());//提交
        revenue.set("srcreleaseid", opMap.get("srcreleaseid"));
        // The bizdate option must be in yyyy-MM-dd form to be parsed.
        revenue.set("bizdate", DateUtils.stringToDate(opMap.get("bizdate"), "yyyy-MM-dd"));
        revenue.set("revenuesort", RevenueSortEnum.redeem_revenue.getValue());//收益分类
        // Any non-empty value marks the bill as a history supplement, even the text "false";
        // otherwise the field is left unchanged.
        if (EmptyUtil.isNoEmpty(opMap.get("ishistorybuild"))) {
            revenue.set("ishistorybuild", Boolean.TRUE);//历史数据补录
        }
        cloneReleaseEntry2RevenueEntry(releaseBill, revenue);
        // The extra field step runs last, so its values overwrite any fields of the same name set
        // above.
        dealSdkForRelease2Revenue(revenue, opMap);
    }

    /**
     * 复制释放单分录到收益单
     *
     * @param releaseBill 释放单数据包
     * @param revenue     收益单
     */
    private void cloneReleaseEntry2RevenueEntry(DynamicObject releaseBill, DynamicObject revenue) {
        revenue.set("demandrate", releaseBill.getBigDecimal("demandrate"));
        revenue.set("predictpreinstamt", releaseBill.getBigDecimal("predictinstamt"));
        revenue.set("actpreinstamt", releaseBill.getBigDecimal("realrevenue"));
        revenue.set("combineinst", releaseBill.getBoolean("combineinst"));
        DynamicObject releaseRecAcct = releaseBill.getDynamicObject("finaccountf7");
        if (EmptyUtil.isNoEmpty(releaseRecAcct)) {
            revenue.set("recaccountf7", releaseRecAcct);
            // The account object and its number string are both stored; with no account, both
            // fields keep their prior values.
            revenue.set("recaccount", releaseRecAcct.getString("number"));
        }
        DynamicObjectCollection revenueEntry = revenue.getDynamicObjectCollection("entrys");
        // Old rows are cleared first, so the entry holds only rows from this release bill.
        revenueEntry.clear();
        DynamicObjectCollection releaseEntry = releaseBill.getDynamicObjectCollection("entrys");
        // With no release rows, the revenue keeps an empty entry and prestartdate and prestenddate
        // are not set.
        if (EmptyUtil.isEmpty(releaseEntry)) {
            return;
        }
        for (DynamicObject releaseRow : releaseEntry) {
            DynamicObject revenueRow = revenueEntry.addNew();
            revenueRow.set("inststartdate", releaseRow.getDate("estartdate"));
            revenueRow.set("instenddate", releaseRow.getDate("eenddate"));
            revenueRow.set("instdays", releaseRow.getInt("edays"));
            revenueRow.set("instprincipalamt", releaseRow.getBigDecimal("efinamount"));
            revenueRow.set("rate", releaseRow.getBigDecimal("eplanrevenue"));
            revenueRow.set("ratetrandays", releaseRow.getInt("econvertdays"));
            revenueRow.set("instamt", releaseRow.getBigDecimal("erevenueamount"));
        }
        //计息起止日期取首行开始日期和末行结束日期
        revenue.set("prestartdate", releaseEntry.get(0).getDate("estartdate"));
        revenue.set("prestenddate", releaseEntry.get(releaseEntry.size() - 1).getDate("eenddate"));
    }

    /**
     * 释放单传递存款收益SDK字段数据
     * @param revenue     收益单
     * @param opMap        转换参数
     */
    private void dealSdkForRelease2Revenue(DynamicObject revenue, Map<String, String> opMap) {
        String sdkStr = opMap.get("SecondDevFieldVal");
        if (EmptyUtil.isEmpty(sdkStr)) return;
        // The string is a JSON object mapping property names to values.
        Map<String, Object> sdkMap = JSON.parseObject(sdkStr, Map.class);
        for (Map.Entry<String, Object> propVal : sdkMap.entrySet()) {
            String keyProp = propVal.getKey();
            Object value = propVal.getValue();
            DynamicProperty property = revenue.getDynamicObjectType().getProperty(keyProp);
            try {
                // For a base data property, the value is used as the key to load the referenced
                // object, and other values are set as given.
                if (property instanceof BasedataProp) {
                    String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                    DynamicObject actVal = TmcDataServiceHelper.loadSingle(value, baseEntityId);
                    revenue.set(keyProp, actVal);
                } else {
                    revenue.set(keyProp, value);
                }
            } catch (Exception e) {
                // Any failure to load or set a value is reported as the bill lacking the property
                // named by keyProp.
                throw new KDBizException(String.format(ResManager.loadKDString("该单据中没有%s属性。", "DepositDeal2RevenueConvertPlugin_1", "tmc-cim-formplugin", new Object[0]), keyProp));
            }
        }
    }


}
