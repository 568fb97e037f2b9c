package cn.m4399.operate;

/**
 * One pay channel of a {@link ChannelInfo}.
 */
public class ChannelItem {
}
