package cn.m4399.operate;

/**
 * The store of the paying user's details a recharge session holds. It keeps nothing of its own:
 * the session reads the user from {@link cn.m4399.operate.provider.DeviceManager}.
 */
public class UserInfoStore {
}
