package cn.dralevia.core.db.filter;

import lombok.Getter;

/**
 * Operators of the criteria; the value is how the client names it, and for the plain comparisons
 * also the SQL operator.
 */
@Getter
public enum Operator {

    AND("and"),
    OR("or"),
    NOT("not"),
    EQUALS("="),
    NOT_EQUAL("!="),
    GREATER_THAN(">"),
    GREATER_OR_EQUAL(">="),
    LESS_THAN("<"),
    LESS_OR_EQUAL("<="),
    LIKE("like"),
    NOT_LIKE("notLike"),
    IS_NULL("isNull"),
    NOT_NULL("notNull"),
    IN("in"),
    NOT_IN("notIn"),
    BETWEEN("between"),
    NOT_BETWEEN("notBetween");

    private final String value;

    Operator(String value) {
        this.value = value;
    }

    public static Operator get(String value) {
        for (Operator operator : values()) {
            if (operator.value.equalsIgnoreCase(value)) {
                return operator;
            }
        }
        throw new IllegalArgumentException("Invalid operator: " + value);
    }
}
