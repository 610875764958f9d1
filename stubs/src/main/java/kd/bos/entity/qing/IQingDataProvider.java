// Stand-in for the host platform: what an analysis (Qing) card asks a data provider.
package kd.bos.entity.qing;

import java.util.List;

public interface IQingDataProvider {

    QingMeta getMeta(String dataSetId);

    QingData getData(String dataSetId, int start, int limit);

    List<QingLinkageInfo> getLinkageInfo(String pageId, String ctrKey);

    void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId);
}
