package cn.m4399.operate.recharge.result;

/**
 * The store of payment statuses a recharge session holds. It keeps nothing of its own: the
 * session's result lives in the {@link cn.m4399.operate.recharge.RechargeManager}.
 */
public class StatusStore {
}
