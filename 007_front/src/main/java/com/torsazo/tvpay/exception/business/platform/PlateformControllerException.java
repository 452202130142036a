/*
 * Business exception for the trade control platform, carrying an error code such as 200200000, the
 * code ProcessorUtils raises when a processor jar fails to load.
 */
package com.torsazo.tvpay.exception.business.platform;

import com.torsazo.tvpay.exception.BusinessException;

/**
 * 交易控制平台异常
 */
public class PlateformControllerException extends BusinessException {

	private static final long serialVersionUID = 1L;

	public PlateformControllerException(String errorCode, String message) {
		super(errorCode, message);
	}

	public PlateformControllerException(String errorCode, String message, Throwable cause) {
		super(errorCode, message, cause);
	}
}
