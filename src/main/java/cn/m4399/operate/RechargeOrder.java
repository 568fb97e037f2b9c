/*
 * Immutable value object for one recharge order; its three fields are fixed at construction and
 * printed in full by toString.
 */
package cn.m4399.operate;

/**
 * The game's order for a recharge, handed to {@link AppConfigHolder#recharge}: what the player
 * pays ({@link #money}, in yuan), the game's own number for the order ({@link #mark}) and the name
 * of what is bought. The pay request sends all three.
 */
public class RechargeOrder {
    public final int money;
    public final String mark;
    public final String productName;

    /**
     * Nothing is checked: a zero or negative amount and null strings are stored as given.
     */
    public RechargeOrder(int money, String mark, String productName) {
        this.money = money;
        this.mark = mark;
        this.productName = productName;
    }

    @Override
    public String toString() {
        return "RechargeOrder{money=" + money + ", mark='" + mark + "', productName='" + productName + "'}";
    }
}
