/*
 * Holds a user id and an order number, plus an optional passthrough string.
 */
package cn.m4399.operate;

public class WorkOrder {
    public final String uid, orderNo;
    private String passthrough;

    public WorkOrder(String uid, String orderNo) {
        this.uid = uid;
        this.orderNo = orderNo;
    }

    public String getPassthrough() {
        // An unset passthrough reads as an empty JSON object, "{}", so callers never get null.
        return this.passthrough == null ? "{}" : this.passthrough;
    }

    @Override
    public String toString() {
        return "FvWorkOrder{" +
                "uid='" + uid + '\'' +
                ", orderNo='" + orderNo + '\'' +
                ", passthrough='" + passthrough + '\'' +
                '}';
    }
}
