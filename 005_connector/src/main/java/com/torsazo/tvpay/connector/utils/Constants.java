/*
 * Defines public string constants, each equal to its own field name, that name the parameters of
 * bank payment messages: message code, send method, bank code, amount, serial number, description
 * and form strings, then user, account, branch, date, status, STB_ID, ICCARD and recharge-password
 * fields, and a check result name used when synchronizing.
 */
package com.torsazo.tvpay.connector.utils;

/**
 * 常量定义
 */
public class Constants {
	/**
	 * —— 报文标识 TRADE_CODE
		—— 报文发送方式：1:C/S, 2:B/S METHOD
		—— 银行代码：长度：3位 （不足3位前补0） BANK_CODE
		—— 金额：长度：10位 （不足10位前补0），单位：分 SUM
		—— 交易编号：也就是流水号：长度：22位 （不足22位后补0） TRADE_ID
		—— 缴费单号:商品名称 （前面加了，告诉用户是什么名字） PAY_DESC
		—— 页面表单字符串(当查询时为空) BANK_PAY_FORM_STR
		—— 充值页面表单字符串 BANK_RECHARGE_FORM_STR
	 */
	public static final String TRADE_CODE = "TRADE_CODE";
	public static final String METHOD = "METHOD";
	public static final String BANK_CODE = "BANK_CODE";
	/**
	 * Only the key text is defined here; the 10-digit, cents-based padding described above is not
	 * applied by this class.
	 */
	public static final String SUM = "SUM";
	public static final String TRADE_ID = "TRADE_ID";
	public static final String PAY_DESC = "PAY_DESC";
	public static final String BANK_PAY_FORM_STR = "BANK_PAY_FORM_STR";
	public static final String BANK_RECHARGE_FORM_STR = "BANK_RECHARGE_FORM_STR";
	
	/**
	 * The keys from here on carry no format notes; as above, each value repeats the field name
	 * exactly, so code comparing against the literal text and code using the constant agree.
	 */
	public static final String USER_ID = "USER_ID";
	public static final String BANK_ACCOUNT = "BANK_ACCOUNT";
	public static final String BANK_BRANCH_NAME = "BANK_BRANCH_NAME";
	public static final String BANK_BRANCH_CODE = "BANK_BRANCH_CODE";
	public static final String OPERATOR_BANK_ACCOUNT = "OPERATOR_BANK_ACCOUNT";
	public static final String OPERATOR_BANK_NAME = "OPERATOR_BANK_NAME";
	public static final String FISCAL_DATE = "FISCAL_DATE";
	public static final String PAY_TRADE_ID = "PAY_TRADE_ID";
	public static final String CARTOON_PAY_STATUS = "CARTOON_PAY_STATUS";
	public static final String BANK_TRADE_ID = "BANK_TRADE_ID";
	public static final String BANK_RESPONSE_PARAMS = "BANK_RESPONSE_PARAMS";
	public static final String PAY_STATUS = "PAY_STATUS";
	public static final String STB_ID = "STB_ID";
	public static final String ICCARD = "ICCARD";
	public static final String BANK_RECHARGE_ACCOUNT = "BANK_RECHARGE_ACCOUNT";
	public static final String BANK_RECHARGE_ACCOUNT_PASSWD = "BANK_RECHARGE_ACCOUNT_PASSWD";
	public static final String BANK_RECHARGE_ACCOUNT_PASSWD_POSITION = "BANK_RECHARGE_ACCOUNT_PASSWD_POSITION";
	public static final String BANK_BRANCH_ID = "BANK_BRANCH_ID";
	//同步参数名称
	public static final String CHECK_RESULT = "CHECK_RESULT";
	
}
