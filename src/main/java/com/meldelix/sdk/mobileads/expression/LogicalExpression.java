/*
 * Combines child expressions with AND, OR or NOT and evaluates them in order, stopping at the
 * first child that decides the result. On failure, it writes a description of the failing part
 * into the context map under KEY_FAILING_SECOND_LEVEL_EXPRESSION, so the context must accept puts.
 * The factories return null for missing input instead of building an empty node.
 */
package com.meldelix.sdk.mobileads.expression;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LogicalExpression implements Expression {
    public enum Operator {
        AND,
        OR,
        NOT,
    }

    public static final String KEY_FAILING_SECOND_LEVEL_EXPRESSION = "failedExpression";

    private final Operator operator;
    private final List<Expression> childExpressions;

    public static LogicalExpression not(Expression expression) {
        if (expression == null) { return null; }
        return new LogicalExpression(Operator.NOT, expression);
    }
    public static LogicalExpression and(Expression... expressions) {
        if (expressions == null || expressions.length == 0) { return null; }
        return new LogicalExpression(Operator.AND, expressions);
    }
    public static LogicalExpression or(Expression... expressions) {
        if (expressions == null || expressions.length == 0) { return null; }
        return new LogicalExpression(Operator.OR, expressions);
    }

    private LogicalExpression(Operator operator, Expression... expressions) {
        this.operator = operator;

        childExpressions = new ArrayList<>(expressions.length);
        for (int i = 0, length = expressions.length; i < length; i++) {
            childExpressions.add(expressions[i]);
        }
    }

    public boolean evaluate(Map<String, Object> context) {
        for (Expression expression : childExpressions) {
            boolean evaluatedExpression = expression.evaluate(context);
            // NOT looks only at the first child and returns inside the loop. When the negation
            // fails, it records that child.
            if (operator == Operator.NOT) {
                if (evaluatedExpression) {
                    context.put(KEY_FAILING_SECOND_LEVEL_EXPRESSION, expression.toString());
                    return false;
                }
                return true;
            }
            else if (operator == Operator.AND && !evaluatedExpression) {
                // AND records the first false child and skips the rest; for a AND b with a false,
                // b is never evaluated.
                context.put(KEY_FAILING_SECOND_LEVEL_EXPRESSION, expression.toString());
                return false;
            }
            else if (operator == Operator.OR && evaluatedExpression) {
                return true;
            }
        }

        // OR with no true child records its whole description. AND reaching this point means every
        // child was true.
        if (operator == Operator.OR) {
            context.put(KEY_FAILING_SECOND_LEVEL_EXPRESSION, this.toString());
            return false;
        }
        return true;
    }

    public String toString() {

        StringBuilder builder = new StringBuilder();
        if (operator == Operator.NOT) {
            // Gives "NOT (child) ", while AND/OR give " (a) AND (b) ", with the operator placed
            // between children.
            builder.append("NOT (").append(childExpressions.get(0)).append(") ");

        } else {
            for (int i = 0; i < childExpressions.size(); i++) {
                if (i != 0) {
                    builder.append(operator);
                }
                builder.append(" (").append(childExpressions.get(i)).append(") ");
            }
        }

        return builder.toString();
    }

    public Object getOperator() { return operator; }
    public List<Expression> getChildExpressions() { return childExpressions; }
}
