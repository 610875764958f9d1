// Replacement of the foundation library: the result of an interest calculation: its total and its periods.
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class IntBillInfo {

    private BigDecimal amount;

    private List<IntBillDetailInfo> details = new ArrayList<>();

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public List<IntBillDetailInfo> getDetails() {
        return details;
    }

    public void setDetails(List<IntBillDetailInfo> details) {
        this.details = details;
    }
}
