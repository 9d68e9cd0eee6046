/*
 * Boolean predicate evaluated against a map of named values.
 */
package com.meldelix.sdk.mobileads.expression;

import java.util.Map;

public interface Expression {

    boolean evaluate(Map<String, Object> context);
}
