package cn.m4399.operate.account.verify;

import cn.m4399.operate.common.KeyValueParams;

public class TokenParams extends KeyValueParams<String, String> {;

    @Override
    public TokenParams put(String key, String value) {
        super.put(key, value);
        return this;
    }
}
