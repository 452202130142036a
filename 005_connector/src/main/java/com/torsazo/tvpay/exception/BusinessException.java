/*
 * An unchecked exception that carries an error code beside its message. getShowMessage returns
 * that same message, so the text given at construction is what is shown to users.
 */
package com.torsazo.tvpay.exception;

/**
 * 业务异常：带错误代码及展示给用户的信息
 */
public class BusinessException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String errorCode;

	public BusinessException(String errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public BusinessException(String errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * 展示给用户的信息
	 */
	public String getShowMessage() {
		return getMessage();
	}
}
