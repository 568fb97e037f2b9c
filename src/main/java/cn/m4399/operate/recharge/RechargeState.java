package cn.m4399.operate.recharge;

/**
 * Where the recharge of the session stands; the {@link RechargeManager} holds one for its session.
 * It carries nothing of its own: the manager keeps the pending and paid flags.
 */
class RechargeState {
}
