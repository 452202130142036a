/*
 * A BusinessException for the connector. The message-only constructor passes a null code, so
 * getErrorCode returns null for exceptions built that way.
 */
package com.torsazo.tvpay.exception.business;

import com.torsazo.tvpay.exception.BusinessException;

/**
 * 连接器异常
 */
public class ConnectorException extends BusinessException {

	private static final long serialVersionUID = 1L;

	public ConnectorException(String message) {
		super(null, message);
	}

	public ConnectorException(String errorCode, String message) {
		super(errorCode, message);
	}

	public ConnectorException(String errorCode, String message, Throwable cause) {
		super(errorCode, message, cause);
	}
}
