/*
 * Converts Expression trees to and from JSON. A leaf becomes an object with operator, attribute
 * and an operand, which is either an array of {value} objects or a single {value} object. A
 * logical node becomes an association name plus a rules array, built recursively. fromJson
 * reverses this, treating any object without association as a leaf, and turns a NOT prefix on a
 * leaf operator into a NOT wrapper. Write errors give null, while read errors raise
 * IllegalArgumentException.
 */
package com.meldelix.sdk.mobileads.expression;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpressionSerializer {

    public static JSONObject toJson(Expression expression) {
        if (expression == null) {
            return null;
        }
        try {
            if (expression instanceof LeafExpression) {
                LeafExpression leafExpression = (LeafExpression) expression;

                JSONObject leafObject = new JSONObject();
                leafObject.put("operator", leafExpression.getOperator());
                leafObject.put("attribute", leafExpression.getAttributeKey());

                // At most one operand form is written, checked in the order list, string, number.
                // If the constructor rejected the operand, none is set and the operand key is left
                // out.
                if (leafExpression.operandList != null) {
                    JSONArray list = new JSONArray();
                    for (String item : leafExpression.operandList) {
                        JSONObject itemObject = new JSONObject();
                        itemObject.put("value", item);
                        list.put(itemObject);
                    }
                    leafObject.put("operand", list);
                    
                } else if (leafExpression.operandString != null) {
                    JSONObject operandObject = new JSONObject();
                    operandObject.put("value", leafExpression.operandString);
                    leafObject.put("operand", operandObject);
                    
                } else if (leafExpression.operandNumber != null) {
                    JSONObject operandObject = new JSONObject();
                    operandObject.put("value", leafExpression.operandNumber);
                    leafObject.put("operand", operandObject);
                }

                return leafObject;
                
            } else if (expression instanceof LogicalExpression) {
                LogicalExpression logicalExpression = (LogicalExpression) expression;

                JSONObject logicalObject = new JSONObject();
                logicalObject.put("association", logicalExpression.getOperator().toString());
                JSONArray rulesArray = new JSONArray();
                // Each child is serialized through the same method, so nested AND/OR/NOT trees
                // keep their shape.
                for (Expression childExpression : logicalExpression.getChildExpressions()) {
                    rulesArray.put(toJson(childExpression));
                }
                logicalObject.put("rules", rulesArray);

                return logicalObject;
            }
            
        } catch (JSONException jsonError) {
            // Error writing this out, we'll just return null as this is bad data
        }

        // Reached for other Expression types and after a JSONException.
        return null;
    }

    public static Expression fromJson(JSONObject object) {
        // An empty object counts as no expression, the same as null.
        if (object == null || object.length() == 0) {
            return null;
        }

        try {
            // A missing association marks the object as a leaf.
            String association = object.optString("association", null);
            if (association == null) {
                String operator = object.getString("operator");
                // For example, operator "NOT IN" becomes "IN" and the leaf is wrapped in NOT. The
                // rewrite is written back into the caller's object.
                if (operator.startsWith("NOT")) {
                    object.put("operator", operator.substring(3).trim());
                    return LogicalExpression.not(fromJson(object));
                }
                JSONObject operandObject = object.optJSONObject("operand");
                // The operand may be wrapped as {value: x} or given directly. A list written by
                // toJson is a JSONArray, so optJSONObject gives null and the array is passed on;
                // LeafExpression unwraps each item's value.
                Object operand = operandObject != null ? operandObject.opt("value") : object.opt("operand");
                return new LeafExpression(operator, object.getString("attribute"), operand);
            }
            else {
                JSONArray rules = object.getJSONArray("rules");
                // A logical node with no rules gives null rather than an empty node.
                if (rules.length() == 0) {
                    return null;
                }

                // An unknown association name makes valueOf throw IllegalArgumentException, which
                // this catch does not handle.
                LogicalExpression.Operator operator = LogicalExpression.Operator.valueOf(association);
                if (operator == LogicalExpression.Operator.NOT) {
                    // NOT uses only the first rule; any others are ignored.
                    return LogicalExpression.not(fromJson(rules.getJSONObject(0)));
                } else {
                    Expression[] children = new Expression[rules.length()];
                    for (int i = 0; i < rules.length(); i++) {
                        children[i] = fromJson(rules.getJSONObject(i));
                    }

                    if (operator == LogicalExpression.Operator.OR) {
                        return LogicalExpression.or(children);
                    } else {
                        return LogicalExpression.and(children);
                    }
                }
            }
        } catch (JSONException jsonError) {
            throw new IllegalArgumentException("Got json that could not be parsed as an expression: " + object, jsonError);
        }
    }
}
