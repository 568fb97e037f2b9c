/*
 * Immutable record of the signed-in player, set once through the constructor and read through
 * getters. The no-argument constructor builds the blank User, with empty strings, false flags and
 * an ID-card state of -1.
 */
package cn.m4399.operate;

/**
 * The signed-in player as the game sees it. A blank User (no uid) means nobody is signed in.
 */
public class User {
    private final String uid;
    private final String name;
    private final String nick;
    private final String state;
    private final String phone;
    private final boolean idCheckedReal;
    /**
     * -1 when the ID-card state is not shown to the game.
     */
    private final int idCardState;
    private final boolean idCardEditable;

    public User() {
        // Every string is "" rather than null, so getters on a blank User never return null.
        this("", "", "", "", "", false, -1, false);
    }

    public User(String uid, String name, String nick, String state, String phone,
                boolean idCheckedReal, int idCardState, boolean idCardEditable) {
        this.uid = uid;
        this.name = name;
        this.nick = nick;
        this.state = state;
        this.phone = phone;
        this.idCheckedReal = idCheckedReal;
        this.idCardState = idCardState;
        this.idCardEditable = idCardEditable;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getNick() {
        return nick;
    }

    /**
     * The session token the game hands to its own server to check the sign-in.
     */
    public String getState() {
        return state;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isIdCheckedReal() {
        return idCheckedReal;
    }

    public int getIdCardState() {
        return idCardState;
    }

    public boolean isIdCardEditable() {
        return idCardEditable;
    }

    @Override
    public String toString() {
        // The text leaves out state and phone, so printing a User does not show the session token
        // or the number.
        return "User{uid='" + uid + "', name='" + name + "', nick='" + nick
                + "', idCheckedReal=" + idCheckedReal + ", idCardState=" + idCardState
                + ", idCardEditable=" + idCardEditable + '}';
    }
}
