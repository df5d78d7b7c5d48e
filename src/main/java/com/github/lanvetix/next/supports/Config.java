package com.github.lanvetix.next.supports;

import com.github.lanvetix.next.lang.ValueTypes;

import java.util.Map;

/**
 * 配置参数：Servlet 的 init-param
 */
public class Config {

    private final Map<String, String> mValues;

    public Config(Map<String, String> values) {
        mValues = values;
    }

    /**
     * The value typed like the default; an absent key gives the default.
     */
    public <T> T getValue(String key, T defaultValue) {
        if (!mValues.containsKey(key)) {
            return defaultValue;
        }
        return ValueTypes.callValueOf(mValues.get(key), defaultValue.getClass());
    }
}
