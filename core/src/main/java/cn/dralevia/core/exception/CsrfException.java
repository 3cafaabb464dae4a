package cn.dralevia.core.exception;

/**
 * The Class CsrfException.
 */
public class CsrfException extends RuntimeException {

}
