/*
 * Unchecked exception whose message is the code's name, ": " and its text.
 */
package com.sybebex.jjgame.center.common.exception;

/**
 * 业务异常，消息取自异常码
 */
public class BusinessException extends RuntimeException {

    public BusinessException(ExceptionCode code) {
        super(code.name() + ": " + code.getMessage());
    }
}
