/*
 * Overrides with to return TokenParams, so chained calls keep this type.
 */
package cn.m4399.operate.account.verify;

public class TokenParams extends VerifyResult {;

    @Override
    public TokenParams with(String key, String value) {
        super.put(key, value);
        return this;
    }
}
