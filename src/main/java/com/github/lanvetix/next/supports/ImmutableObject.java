/*
 * A holder that setOnce fills a single time. A second call throws IllegalStateException even if
 * the first call stored null, and get gives null until a value is set.
 */
package com.github.lanvetix.next.supports;

/**
 * 只能设置一次的值
 */
public class ImmutableObject<T> {

    private T mValue;
    private boolean mIsSet;

    public void setOnce(T value) {
        if (mIsSet) {
            throw new IllegalStateException("Value is set already !");
        }
        mValue = value;
        mIsSet = true;
    }

    public T get() {
        return mValue;
    }
}
