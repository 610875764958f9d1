// Stand-in for the host platform: the data of an analysis data set.
package kd.bos.entity.qing;

import java.util.Map;

public class QingData {

    private Map<String, Integer> dataindex;

    public void setDataindex(Map<String, Integer> dataindex) {
        this.dataindex = dataindex;
    }

    @Override
    public String toString() {
        return "dataindex " + dataindex;
    }
}
