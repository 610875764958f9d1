/*
 * Carries the input for turning source bills into revenue bills: one operate source string plus a
 * list of per-bill parameters, each a source bill id with a string-to-string option map. Callers
 * fill the list with addParam or setParams, and getSourceParamMap indexes it by source bill id.
 */
package kd.tmc.cim.common.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 收益单转换入参：操作来源及每张来源单据的参数
 */
public class RevenueConvertParam {

    private String operateSource;

    /**
     * Starts as an empty mutable list so addParam works right after either constructor; after
     * setParams, addParam writes into the caller's list.
     */
    private List<SourceParam> params = new ArrayList<>();

    public RevenueConvertParam() {
    }

    public RevenueConvertParam(String operateSource) {
        this.operateSource = operateSource;
    }

    public String getOperateSource() {
        return operateSource;
    }

    public void setOperateSource(String operateSource) {
        this.operateSource = operateSource;
    }

    public List<SourceParam> getParams() {
        return params;
    }

    public void setParams(List<SourceParam> params) {
        this.params = params;
    }

    public void addParam(SourceParam param) {
        params.add(param);
    }

    /**
     * 按来源单据ID取参数
     */
    public Map<Long, SourceParam> getSourceParamMap() {
        // Builds a fresh map on each call, keyed by source bill id in list order; when two params
        // share an id the later value replaces the earlier one but the key keeps its first
        // position, and an empty list gives an empty map.
        Map<Long, SourceParam> map = new LinkedHashMap<>();
        for (SourceParam param : params) {
            map.put(param.getSourceBillId(), param);
        }
        return map;
    }

    /**
     * 一张来源单据的参数
     */
    public static class SourceParam {

        private long sourceBillId;

        /**
         * Defaults to an empty map so getValue returns null for a missing key instead of failing.
         */
        private Map<String, String> option = new HashMap<>();

        public SourceParam() {
        }

        public SourceParam(long sourceBillId) {
            this.sourceBillId = sourceBillId;
        }

        public long getSourceBillId() {
            return sourceBillId;
        }

        public void setSourceBillId(long sourceBillId) {
            this.sourceBillId = sourceBillId;
        }

        public Map<String, String> getOption() {
            return option;
        }

        public void setOption(Map<String, String> option) {
            this.option = option;
        }

        public String getValue(String key) {
            return option.get(key);
        }
    }
}
