package cn.m4399.operate;

import java.util.List;

/**
 * Asked when several accounts are bound to the phone number the carrier confirmed. The user picks
 * one, and the login goes on through that account's {@link AccountInfo#login()}.
 */
public interface Negotiation {
    /**
     * @param phone    the masked phone number, shown as the chooser's title
     * @param accounts the accounts bound to it, the latest used first
     */
    void negotiate(String phone, List<AccountInfo> accounts);
}
