/*
 * Keeps up to five recently used account names, newest first, as one comma-separated string in the
 * "history_accounts" preferences. saveHistoryAccount writes the list and getHistoryAccounts reads
 * it back.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.PrefStore;

class AccountHistory {
    /**
     * @return 返回逗号分隔的多个历史账号
     */
    static String getHistoryAccounts() {
        return PrefStore.open("history_accounts").getString("accounts", "");
    }

    static void saveHistoryAccount(String account) {
        PrefStore prefs = PrefStore.open("history_accounts");
        // Remember the account history
        String accounts = prefs.getString("accounts", "");
        if (accounts == null) {
            prefs.put("accounts", account);
        } else {
            String[] accountList = accounts.split(",");
            int maxAccounts = 4;
            accounts = account;
            for (String acnt : accountList) {
                // Short-circuit evaluation means only kept entries use up one of the four slots.
                // Saving "a" over "b,a,c,d,e,f" gives "a,b,c,d,e": "a" is skipped as a duplicate
                // and "f" finds no slot left.
                if (!acnt.isEmpty() && !account.equals(acnt) && maxAccounts-- > 0) {
                    accounts += "," + acnt;
                }
            }
            prefs.put("accounts", accounts).apply();
        }
    }
}
