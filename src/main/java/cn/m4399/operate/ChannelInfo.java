/*
 * Holds the pay channels a recharge offers and their layout type.
 */
package cn.m4399.operate;

import java.util.List;

/**
 * The pay channels a recharge offers, and how they are laid out ({@link #type}).
 */
public class ChannelInfo {
    public List<ChannelItem> channels;
    public int type;
}
