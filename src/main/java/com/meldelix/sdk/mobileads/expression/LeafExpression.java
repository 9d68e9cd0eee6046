/*
 * Compares one context attribute against a constant operand. The constructor picks the operand
 * form from the operator. Numeric comparisons keep a double, list operators keep a list of
 * strings, and all others keep a normalized string. Invalid input leaves all three unset, so
 * evaluate returns false. Context values pass through the same normalization (quotes removed,
 * lower-cased, trimmed), so string matching ignores case.
 */
package com.meldelix.sdk.mobileads.expression;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeafExpression implements Expression {

    /**
     * The trimmed key must start with a word character and contain no whitespace. For example,
     * "user.tier" passes and "a b" fails.
     */
    private static final Pattern ATTRIBUTE_VALIDATION_PATTERN = Pattern.compile("\\w\\S*");
    /**
     * The LITERAL flag makes '.', '*' and '?' match as plain characters when LIKE patterns are
     * rewritten.
     */
    private static final Pattern LITERAL_DOT_PATTERN = Pattern.compile(".", Pattern.LITERAL);
    private static final Pattern LITERAL_STAR_PATTERN = Pattern.compile("*", Pattern.LITERAL);
    private static final Pattern LITERAL_QUESTION_PATTERN = Pattern.compile("?", Pattern.LITERAL);
    private static final Pattern QUOTES_PATTERN = Pattern.compile("\"");

    private final String operator;
    private final String attributeKey;

    /**
     * The constructor sets at most one of these three. They are package-visible so
     * ExpressionSerializer can read them.
     */
    String operandString = null;
    Number operandNumber = null;
    List<String> operandList = null;

    public LeafExpression(String operator, String attributeKey, Object operand) {
        this.operator = operator;
        this.attributeKey = attributeKey;

        // Each early return leaves every operand null, which evaluate treats as a failed
        // expression.
        if (operator == null) { return; }
        String operatorString = operator.trim();
        if (TextUtils.isEmpty(operatorString) || attributeKey == null) { return; }
        String attributeKeyString = attributeKey.trim();
        if (TextUtils.isEmpty(attributeKeyString) || operand == null) { return; }
        if (!ATTRIBUTE_VALIDATION_PATTERN.matcher(attributeKeyString).matches()) { return; }

        if (operatorString.equals(">=") || operatorString.equals("<=") ||
            operatorString.equals("<") || operatorString.equals(">") ||
            operatorString.equals("==")) {
            // "==" is numeric; string equality uses "=".
            operandNumber = normalizeToNumber(operand);

        } else if (operatorString.equals("CONTAIN_ANY") || operatorString.equals("CONTAIN_ALL") ||
                   operatorString.equals("LIKE_ANY") || operatorString.equals("IN")) {
            operandList = normalizeToList(operand);

        } else {
            // Covers "=", "<>", LIKE, CONTAIN and any operator not listed above.
            operandString = normalizeToString(operand);
        }
    }

    private String normalizeToString(Object value) {
        String stringValue = null;
        if (value instanceof Number) {
            // Numbers skip lower-casing; 5 gives "5" and 2.0 gives "2.0".
            stringValue = String.valueOf(value);
        } else if (value instanceof String) {
            // Remove all occurrences of double quotes and trim, and lower case
            stringValue = QUOTES_PATTERN.matcher((String)value).replaceAll("").toLowerCase(Locale.US).trim();
        } else if (value instanceof JSONObject) {
            // Unwraps a {value: x} object and normalizes x.
            stringValue = normalizeToString(((JSONObject)value).opt("value"));
        }
        // A value that becomes empty after stripping, such as a string of only quotes, counts as
        // missing.
        if (TextUtils.isEmpty(stringValue)) { return null; }
        return stringValue;
    }

    private Number normalizeToNumber(Object value) {
        if (value instanceof Number) {
            // All numbers become doubles, so an Integer 3 and the string "3" (parsed to 3.0)
            // compare equal.
            return ((Number)value).doubleValue();
        }
        if (value instanceof JSONObject) {
            return normalizeToNumber(((JSONObject)value).opt("value"));
        }
        if (value instanceof String) {
            String normalized = normalizeToString(value);
            if (normalized == null) { return null; }
            try {
                // For example, " \"42\" " normalizes to "42" and parses to 42.0, while "abc"
                // throws and gives null.
                return Double.valueOf(normalized);
            } catch (NumberFormatException exception) {
                return null;
            }
        }
        return null;
    }

    private List<String> normalizeToList(Object value) {
        if (value == null) { return null; }
        List<String> stringList = null;
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray)value;
            int length = array.length();
            stringList = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                // Items that normalize to null are dropped, so ["A", "", 3] becomes ["a", "3"].
                String stringItem = normalizeToString(array.opt(i));
                if (stringItem != null) {
                    stringList.add(stringItem);
                }
            }
        } else if (value instanceof String) {
            String stringValue = normalizeToString(value);
            if (stringValue != null) {
                if (stringValue.indexOf(',') >= 0) {
                    // The split happens after normalization, so "a, B,,c" gives "a", " b", "",
                    // "c", which filter down to "a", "b", "c".
                    String[] array = stringValue.split(",");
                    stringList = new ArrayList<>(array.length);
                    for (int i = 0; i < array.length; i++) {
                        String normalizedItem = normalizeToString(array[i]);
                        if (normalizedItem != null) {
                            stringList.add(normalizedItem);
                        }
                    }
                } else if (stringValue != null) {
                    // A single item that is already normalized
                    stringList = Collections.singletonList(stringValue);
                }
            }
        } else if (value instanceof JSONObject) {
            stringList = normalizeToList(((JSONObject)value).opt("value"));
        } else if (value instanceof List) {
            List<?> list = (List<?>)value;
            int length = list.size();
            stringList = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                String stringItem = normalizeToString(list.get(i));
                if (stringItem != null) {
                    stringList.add(stringItem);
                }
            }
        } else {
            // Numbers become a one-item list, e.g. 7 gives ["7"]. Types that normalizeToString
            // does not handle give null.
            String stringValue = normalizeToString(value);
            if (stringValue != null) {
                // A single item that is already normalized
                stringList = Collections.singletonList(stringValue);
            }
        }

        // An empty result is turned into null, so the operand counts as missing rather than
        // matching nothing.
        if (stringList == null || stringList.isEmpty()) { return null; }
        return stringList;
    }

    /**
     * A missing key gives null, and every branch of evaluate treats null as no match.
     */
    private String getStringFromContext(Map<String, Object> context, String key) {
        return normalizeToString(context.get(key));
    }

    private List<String> getListFromContext(Map<String, Object> context, String key) {
        return normalizeToList(context.get(key));
    }

    private Number getNumberFromContext(Map<String, Object> context, String key) {
        return normalizeToNumber(context.get(key));
    }

    private String prepareRegex(String regex) {
        // escape '.', replace '*' with '.*', replace '?' with '.'
        regex = LITERAL_DOT_PATTERN.matcher(regex).replaceAll("\\\\.");
        regex = LITERAL_STAR_PATTERN.matcher(regex).replaceAll(".*");
        regex = LITERAL_QUESTION_PATTERN.matcher(regex).replaceAll(".");

        return regex;
    }

    public boolean evaluate(Map<String, Object> context) {
        if (operandList == null && operandNumber == null && operandString == null) {
            // No operand value could be parsed, so the expression fails.
            return false;
        }
        if (context == null) {
            // Without a context every expression fails.
            return false;
        }

        // Compared untrimmed, so a padded operator that passed the constructor matches no branch
        // here.
        if (operator.equals("==")) {
            Number number = getNumberFromContext(context, attributeKey);
            return number == null ? false : number.doubleValue() == operandNumber.doubleValue();

        } else if (operator.equals("=")) {
            String string = getStringFromContext(context, attributeKey);
            return string == null ? false : string.equals(operandString);

        } else if (operator.equals("<>")) {
            String string = getStringFromContext(context, attributeKey);
            return string == null ? false : !string.equals(operandString);

        } else if (operator.equals(">=")) {
            Number number = getNumberFromContext(context, attributeKey);
            return number == null ? false : number.doubleValue() >= operandNumber.doubleValue();

        } else if (operator.equals("<=")) {
            Number number = getNumberFromContext(context, attributeKey);
            return number == null ? false : number.doubleValue() <= operandNumber.doubleValue();

        } else if (operator.equals(">")) {
            Number number = getNumberFromContext(context, attributeKey);
            return number == null ? false : number.doubleValue() > operandNumber.doubleValue();

        } else if (operator.equals("<")) {
            Number number = getNumberFromContext(context, attributeKey);
            return number == null ? false : number.doubleValue() < operandNumber.doubleValue();

        } else if (operator.equals("LIKE")) {
            String string = getStringFromContext(context, attributeKey);
            // Pattern.matches needs the whole string to match, so "*shop" accepts "myshop" but not
            // "myshop2".
            return string == null ? false : Pattern.matches(prepareRegex(operandString), string);

        } else if (operator.equals("LIKE_ANY")) {
            String string = getStringFromContext(context, attributeKey);
            if (string == null) { return false; }
            // Returns true at the first pattern that matches the value.
            for (String item : operandList) {
                if (Pattern.matches(prepareRegex(item), string)) {
                    return true;
                }
            }
            return false;

        } else if (operator.equals("IN")) {
            String string = getStringFromContext(context, attributeKey);
            if (string == null) { return false; }
            for (String item : operandList) {
                if (string.equals(item)) {
                    return true;
                }
            }
            return false;

        } else if (operator.equals("CONTAIN")) {
            String string = getStringFromContext(context, attributeKey);
            // A plain substring test, so "sport" matches "sports,news".
            return string == null ? false :string.contains(operandString);

        } else if (operator.equals("CONTAIN_ANY")) {
            // The context value is normalized into a list, so "News, Sports" becomes ["news",
            // "sports"]. Any shared item is enough.
            List<String> list = getListFromContext(context, attributeKey);
            if (list != null) {
                for (String item : operandList) {
                    if (list.contains(item)) {
                        return true;
                    }
                }
            }
            return false;

        } else if (operator.equals("CONTAIN_ALL")) {
            List<String> list = getListFromContext(context, attributeKey);
            if (list == null) { return false; }
            // True only if the context list holds every operand item; order and duplicates do not
            // matter.
            return list.containsAll(operandList);

        } else if (operator.equals("AT_LEAST_OF_VERSION")) {
            // TODO we don't support versions currently
        }

        // AT_LEAST_OF_VERSION and unknown operators end here as false.
        return false;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(attributeKey)
                .append(" ").append(operator).append(" ");

        // Prints whichever operand is set, e.g. "age >= 18.0", and prints "null" when none is set.
        if (operandNumber != null) {
            builder.append(operandNumber);
        } else if (operandList != null) {
            builder.append(operandList);
        } else {
            builder.append(operandString);
        }

        return builder.toString();
    }

    public Object getOperator() { return operator; }

    public Object getAttributeKey() { return attributeKey; }
}
