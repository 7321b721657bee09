package com.qiniu.pili.droid.streaming;

/**
 * A single method that judges a value for a named setting, with a reason string also passed in.
 */
public interface ValueValidator {
    boolean validate(String setting, String value, String reason);
}
