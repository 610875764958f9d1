/*
 * Contract each revenue converter implements: fill the given revenue bills in place from the
 * shared conversion parameters.
 */
package kd.tmc.cim.formplugin.convert.revenueconvert;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cim.common.bean.RevenueConvertParam;

public interface IRevenueConvert {
    //各个业务转换为收益的单据字段映射的公共处理逻辑
    void convert(List<DynamicObject> revenues, RevenueConvertParam convertParam);
}
