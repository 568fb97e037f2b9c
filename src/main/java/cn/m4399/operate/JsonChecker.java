/*
 * Validates a JSONObject against rules added through chained requireValue, requireExists and
 * requireNonEmpty calls. Each rule holds a key path: navigate follows every key but the last
 * through nested objects to the parent node, and the rule's matches tests the last key there.
 * check applies the rules in insertion order and stops at the first failure, logging the path that
 * failed. With no rules, it returns true.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonChecker {
    /**
     * For the path ["data","token"] this returns src.optJSONObject("data"), and a one-key path
     * returns src itself. It returns null for an empty path or a missing intermediate object,
     * which check reports as a retrieval failure.
     */
    private JSONObject navigate(JSONObject src, String... keys) {
        if (keys == null || keys.length <= 0) {
            return null;
        }
        JSONObject node = src;
        for (int i = 0; i < keys.length - 1; i++) {
            if (node == null) {
                return null;
            }
            node = node.optJSONObject(keys[i]);
        }
        return node;
    }

    private abstract static class Check {
        // The last key of the path is the key to check, the others lead to its parent node.
        final String[] path;

        Check(String[] path) {
            this.path = path;
        }

        String getLastKey() {
            return path[path.length - 1];
        }

        abstract boolean matches(JSONObject node);
    }

    private static class ValueCheck extends Check {
        final Object expected;

        ValueCheck(Object expected, String... path) {
            super(path);
            this.expected = expected;
        }

        @Override
        boolean matches(JSONObject node) {
            Object real = node.opt(getLastKey());

            // A string value is compared with the string representation of 'expected'.
            if (real instanceof String) {
                return real.equals(String.valueOf(expected));
            }

            // Non-string values are compared with equals, so an Integer expected value does not
            // match a stored Long.
            return expected == null && real == null || expected != null && expected.equals(real);
        }
    }

    private static class NonEmptyCheck extends Check {
        NonEmptyCheck(String... path) {
            super(path);
        }

        @Override
        public boolean matches(JSONObject node) {
            // A missing key fails, and strings and arrays must be non-empty. Any other present
            // value passes, including an empty JSONObject.
            Object real = node.opt(getLastKey());
            if (real == null) {
                return false;
            }
            if (real instanceof String) {
                return !TextUtils.isEmpty(String.valueOf(real));
            }
            if (real instanceof JSONArray) {
                return ((JSONArray) real).length() > 0;
            }
            return true;
        }
    }

    private static class PresenceCheck extends Check {

        PresenceCheck(String... path) {
            super(path);
        }

        @Override
        public boolean matches(JSONObject node) {
            // Passes for any present value, even an empty string.
            return node.opt(getLastKey()) != null;
        }
    }

    private final List<Check> checks = new ArrayList<>();

    /**
     * 要求路径最后一个 key 对应的值等于 value，前面的 key 依次指向其所在节点
     *
     * @param value 期望的值：可以是数字或者字符串
     * @param path   key 值
     * @return 带检查的 Json
     */
    public JsonChecker requireValue(Object value, String... path) {
        checks.add(new ValueCheck(value, path));
        return this;
    }

    public JsonChecker requireExists(String... keys) {
        checks.add(new PresenceCheck(keys));
        return this;
    }

    public boolean check(JSONObject src) {
        if (checks.size() > 0) {
            for (Check check : checks) {
                JSONObject node = navigate(src, check.path);
                if (node != null) {
                    if (!check.matches(node)) {
                        Logger.warn(
                                "Check '%s' not passed, expect %s",
                                Arrays.toString(check.path), check.getClass().getSimpleName()
                        );
                        return false;
                    }
                } else {
                    Logger.warn("Retrieve '%s' on src failed", Arrays.toString(check.path));
                    return false;
                }
            }
        }
        return true;
    }

    public JsonChecker requireNonEmpty(String... keys) {
        checks.add(new NonEmptyCheck(keys));
        return this;
    }
}
