/*
 * Unchecked error naming the field that failed; the template form formats its message with the
 * given arguments, so "%s is required" with name becomes "name is required".
 */
package cn.dralevia.core.exception;

/**
 * The Class ValidationException.
 */
public class ValidationException extends RuntimeException {

    private String fieldName;

    public ValidationException(String fieldName, String msg) {
        super(msg);
        this.fieldName = fieldName;
    }

    public ValidationException(String fieldName, String messageTemplate, Object... params) {
        super(messageTemplate.formatted(params));
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

}
