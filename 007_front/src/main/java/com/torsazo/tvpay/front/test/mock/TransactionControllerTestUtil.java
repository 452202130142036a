/*
 * Supplies a jMock test double and canned data for a remote transaction controller interface.
 * getObject creates the mock on a Mockery the caller passes in, so the test owns that context and
 * its checks. Each private builder returns a two-element list: the first map is a request and the
 * second is the matching response, both built with MapUtil.newArrayMap from key and value rows.
 * Every request shares a header of trade code, trade user, process, location, order id,
 * pass-through and signature. Every response shares trade result, order id, pass-through and
 * signature.
 */
package com.torsazo.tvpay.front.test.mock;

import com.torsazo.tvpay.front.transaction.TransactionControllerRemote;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jmock.Expectations;
import org.jmock.Mockery;

public class TransactionControllerTestUtil {

	/**
	 * Formats the current time as four-digit year, month and day joined by hyphens, and is used
	 * only for the FASCAL_DATE fields of the pay responses.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * The returned mock belongs to the caller's Mockery, and that context, not this class, checks
	 * it.
	 */
	public static TransactionControllerRemote getObject(Mockery context) {

		TransactionControllerRemote mockObject = context.mock(TransactionControllerRemote.class);
		
		// The double-brace block is an anonymous Expectations subclass with an empty initializer,
		// so no calls are declared and jMock reports any call on the returned mock as unexpected.
		context.checking(new Expectations() { {
			
			
			
		} });
		
		
		return mockObject;
	}
	
	private static List<Map<String, Object>> mockUserRegist() {
		
		// EMAIL and both USER_PASS entries are present with empty strings, so a lookup finds the
		// key and returns "" rather than null.
		Map<String, Object>	req = MapUtil.newArrayMap(new Object[][] {
				{"TRADE_CODE",			"BT010201"},
				{"TRADE_USER",			"tradeUser1"},
				{"TRADE_PROCESS",		"djf"},
				{"TRADE_LOC",			"tianjin"},
				{"ORDER_ID",			"500000001"},
				{"PASS_THROUGH",		"pt1=1&pt2=2&pt3=3"},
				{"SIGNATURE",			"###sinature###"},
				{"STB_ID",				"1234567890"},
				{"USER",				"119032110"},
				{"ID_TYPE",				"3"},
				{"ID_NUMBER",			"119032110"},
				{"ZIP_CODE",			"100228"},
				{"EMAIL",				""},
				{"USER_PASS1",			""},
				{"USER_PASS2",			""},
				{"USER_STATUS",			"1"},
				{"PROVIDER_CODE",		"PROVIDER-001"},
		});
		
		// USER maps to null, which HashMap accepts: containsKey("USER") is true while get("USER")
		// returns null.
		Map<String, Object>	res = MapUtil.newArrayMap(new Object[][] {
				{"TRADE_RESULT",		"OK"},
				{"ORDER_ID",			"500000001"},
				{"PASS_THROUGH",		"djf"},
				{"SIGNATURE",			"RES$$$$@@@@"},
				{"USER",				null},
				{"BANK_RETCODE",		"00000"},
				{"BANK_TRANSMSG",		""},
		});
		
		// The request goes in before the response, and every builder here keeps this two-slot
		// order that callers index by.
		List<Map<String, Object>>	ret = new ArrayList<Map <String,Object>>();
		ret.add(req);
		ret.add(res);
		
		return ret;
		
	}
	
	// BT000101	用户缴费
	private static List<Map<String, Object>> mockIcbcMobilePay() {
		
		// Across the four pay builders only BIZ_TYPE, BANK_ACCOUNT, FUND and PAY_DETAIL change:
		// BIZ_TYPE is Z0101 here, then Z0102, Z0103 and Z0104.
		Map<String, Object>	req = MapUtil.newArrayMap(new Object[][] {
				{"TRADE_CODE",			"BT000101"},
				{"TRADE_USER",			"tradeUser1"},
				{"TRADE_PROCESS",		"djf"},
				{"TRADE_LOC",			"tianjin"},
				{"ORDER_ID",			"500000001"},
				{"BIZ_TYPE",			"Z0101"},
				{"PASS_THROUGH",		"pt1=1&pt2=2&pt3=3"},
				{"SIGNATURE",			"###sinature###"},
				{"PAY_USER",			"119032110"},
				{"BANK_CODE",			"ICBC"},
				{"BANK_ACCOUNT",		"543122"},
				{"BANK_PASSWD",			"###111111###"},
				{"FUND",				new BigDecimal(100.0)},
				{"PAY_DETAIL",			"XXX3月份应缴手机费"},
		});
		
		// FUND repeats the request's 100 so a test can compare the two, and FASCAL_DATE is taken
		// from new Date() each time the method runs, so it holds the day of the call rather than a
		// fixed string.
		Map<String, Object>	res = MapUtil.newArrayMap(new Object[][] {
				{"TRADE_RESULT",		"OK"},
				{"TRADE_ID",			"1000001"},
				{"ORDER_ID",			"500000001"},
				{"PASS_THROUGH",		"djf"},
				{"SIGNATURE",			"RES$$$$@@@@"},
				{"FUND",				new BigDecimal(100.0)},
				{"FASCAL_DATE",			sdf.format(new Date())},
				{"TRANS_SN",			"3000001"},
				{"BANK_RETCODE",		"00000"},
				{"BANK_TRANSMSG",		""},
		});
		
		List<Map<String, Object>>	ret = new ArrayList<Map <String,Object>>();
		ret.add(req);
		ret.add(res);
		
		return ret;
		
	}

	// BT000101	用户缴费
	private static List<Map<String, Object>> mockIcbcTelephonePay() {
		
		// Same layout as the mobile pay request, with BIZ_TYPE Z0102 and an amount of 46.3.
		Map<String, Object>	req = MapUtil.newArrayMap(new Object[][] {
				{"TRADE_CODE",			"BT000101"},
				{"TRADE_USER",			"tradeUser1"},
				{"TRADE_PROCESS",		"djf"},
				{"TRADE_LOC",			"tianjin"},
				{"ORDER_ID",			"500000001"},
				{"BIZ_TYPE",			"Z0102"},
				{"PASS_THROUGH",		"pt1=1&pt2=2&pt3=3"},
				{"SIGNATURE",			"###sinature###"},
				{"PAY_USER",			"119032110"},
				{"BANK_CODE",			"ICBC"},
				{"BANK_ACCOUNT",		"345213"},
				{"BANK_PASSWD",			"###111111###"},
				{"FUND",				new BigDecimal(46.3)},
				{"PAY_DETAIL",			"XXX4月份应缴话费"},
		});
		
		// FUND mirrors the request's 46.3, and FASCAL_DATE again comes from the shared formatter
		// at call time.
		Map<String, Object>	res = MapUtil.newArrayMap(new Object[][] {
				{"TRADE_RESULT",		"OK"},
				{"TRADE_ID",			"1000001"},
				{"ORDER_ID",			"500000001"},
				{"PASS_THROUGH",		"djf"},
				{"SIGNATURE",			"RES$$$$@@@@"},
				{"FUND",				new BigDecimal(46.3)},
				{"FASCAL_DATE",			sdf.format(new Date())},
				{"TRANS_SN",			"4000011"},
				{"BANK_RETCODE",		"00000"},
				{"BANK_TRANSMSG",		""},
		});
		
		List<Map<String, Object>>	ret = new ArrayList<Map <String,Object>>();
		ret.add(req);
		ret.add(res);
		
		return ret;
		
	}

	// BT000101	用户缴费
	private static List<Map<String, Object>> mockIcbcGasPay() {
		
		// BIZ_TYPE is Z0103, and the bank account 555432 also appears in the water pay request
		// below.
		Map<String, Object>	req = MapUtil.newArrayMap(new Object[][] {
				{"TRADE_CODE",			"BT000101"},
				{"TRADE_USER",			"tradeUser1"},
				{"TRADE_PROCESS",		"djf"},
				{"TRADE_LOC",			"tianjin"},
				{"ORDER_ID",			"500000001"},
				{"BIZ_TYPE",			"Z0103"},
				{"PASS_THROUGH",		"pt1=1&pt2=2&pt3=3"},
				{"SIGNATURE",			"###sinature###"},
				{"PAY_USER",			"119032110"},
				{"BANK_CODE",			"ICBC"},
				{"BANK_ACCOUNT",		"555432"},
				{"BANK_PASSWD",			"###111111###"},
				{"FUND",				new BigDecimal(26.4)},
				{"PAY_DETAIL",			"示例市示例小区3楼4单元403室4月份缴燃气费"},
		});
		
		// FUND mirrors the request's 26.4; TRADE_ID is 1023001 in this response.
		Map<String, Object>	res = MapUtil.newArrayMap(new Object[][] {
				{"TRADE_RESULT",		"OK"},
				{"TRADE_ID",			"1023001"},
				{"ORDER_ID",			"500000001"},
				{"PASS_THROUGH",		"djf"},
				{"SIGNATURE",			"RES$$$$@@@@"},
				{"FUND",				new BigDecimal(26.4)},
				{"FASCAL_DATE",			sdf.format(new Date())},
				{"TRANS_SN",			"4000011"},
				{"BANK_RETCODE",		"00000"},
				{"BANK_TRANSMSG",		""},
		});
		
		List<Map<String, Object>>	ret = new ArrayList<Map <String,Object>>();
		ret.add(req);
		ret.add(res);
		
		return ret;
		
	}

	// BT000101	用户缴费
	private static List<Map<String, Object>> mockIcbcWaterPay() {
		
		// BIZ_TYPE is Z0104, with an amount of 133.4.
		Map<String, Object>	req = MapUtil.newArrayMap(new Object[][] {
				{"TRADE_CODE",			"BT000101"},
				{"TRADE_USER",			"tradeUser1"},
				{"TRADE_PROCESS",		"djf"},
				{"TRADE_LOC",			"tianjin"},
				{"ORDER_ID",			"500000001"},
				{"BIZ_TYPE",			"Z0104"},
				{"PASS_THROUGH",		"pt1=1&pt2=2&pt3=3"},
				{"SIGNATURE",			"###sinature###"},
				{"PAY_USER",			"119032110"},
				{"BANK_CODE",			"ICBC"},
				{"BANK_ACCOUNT",		"555432"},
				{"BANK_PASSWD",			"###111111###"},
				{"FUND",				new BigDecimal(133.4)},
				{"PAY_DETAIL",			"示例市样板小区4楼3单元302室2011年5月份水费"},
		});
		
		// Response and request FUND both carry 133.4; the other fields follow the same pattern as
		// the other pay responses.
		Map<String, Object>	res = MapUtil.newArrayMap(new Object[][] {
				{"TRADE_RESULT",		"OK"},
				{"TRADE_ID",			"10232303"},
				{"ORDER_ID",			"500000001"},
				{"PASS_THROUGH",		"djf"},
				{"SIGNATURE",			"RES$$$$@@@@"},
				{"FUND",				new BigDecimal(133.4)},
				{"FASCAL_DATE",			sdf.format(new Date())},
				{"TRANS_SN",			"4220011"},
				{"BANK_RETCODE",		"00000"},
				{"BANK_TRANSMSG",		""},
		});
		
		List<Map<String, Object>>	ret = new ArrayList<Map <String,Object>>();
		ret.add(req);
		ret.add(res);
		
		return ret;
		
	}

	
	// BT010202	银行绑定
	private static List<Map<String, Object>> mockIcbcBankBonding() {
		
		// The bind request sends three password fields, BANK_PASSWD, BANK_PAY_PASS1 and
		// BANK_PAY_PASS2, all with the same string.
		Map<String, Object>	req = MapUtil.newArrayMap(new Object[][] {
				{"TRADE_CODE",			"BT010202"},
				{"TRADE_USER",			"tradeUser1"},
				{"TRADE_PROCESS",		"djf"},
				{"TRADE_LOC",			"tianjin"},
				{"ORDER_ID",			"500000001"},
				{"PASS_THROUGH",		"pt1=1&pt2=2&pt3=3"},
				{"SIGNATURE",			"###sinature###"},
				{"STB_ID",				"1234567890"},
				{"USER",				"119032110"},
				{"BANK_CODE",			"ICBC"},
				{"BANK_ACCOUNT",		"62260000211311154"},
				{"BANK_PASSWD",			"###111111###"},
				{"BANK_PAY_PASS1",		"###111111###"},
				{"BANK_PAY_PASS2",		"###111111###"},
		});

		// BANDING_INFO holds the last six characters of the request's BANK_ACCOUNT:
		// 62260000211311154 ends in 311154.
		Map<String, Object>	res = MapUtil.newArrayMap(new Object[][] {
				{"TRADE_RESULT",		"OK"},
				{"TRADE_ID",			"10232303"},
				{"ORDER_ID",			"500000001"},
				{"PASS_THROUGH",		"djf"},
				{"SIGNATURE",			"RES$$$$@@@@"},
				{"BANDING_INFO",		"311154"},
				{"BANK_RETCODE",		"00000"},
				{"BANK_TRANSMSG",		""},
		});
		
		List<Map<String, Object>>	ret = new ArrayList<Map <String,Object>>();
		ret.add(req);
		ret.add(res);
		
		return ret;
		
	}

	
	// BT010203	银行解绑
	private static List<Map<String, Object>> mockIcbcBankUnBonding() {
		
		// Unlike the bind request, this one carries only BANK_PASSWD and no BANK_PAY_PASS fields.
		Map<String, Object>	req = MapUtil.newArrayMap(new Object[][] {
				{"TRADE_CODE",			"BT010203"},
				{"TRADE_USER",			"tradeUser1"},
				{"TRADE_PROCESS",		"djf"},
				{"TRADE_LOC",			"tianjin"},
				{"ORDER_ID",			"500000001"},
				{"PASS_THROUGH",		"pt1=1&pt2=2&pt3=3"},
				{"SIGNATURE",			"###sinature###"},
				{"STB_ID",				"1234567890"},
				{"USER",				"119032110"},
				{"BANK_CODE",			"ICBC"},
				{"BANK_ACCOUNT",		"62260000211311154"},
				{"BANK_PASSWD",			"###111111###"},
		});

		// UNBANDING_INFO repeats the same six-character suffix of the account, 311154.
		Map<String, Object>	res = MapUtil.newArrayMap(new Object[][] {
				{"TRADE_RESULT",		"OK"},
				{"TRADE_ID",			"10232303"},
				{"ORDER_ID",			"500000001"},
				{"PASS_THROUGH",		"djf"},
				{"SIGNATURE",			"RES$$$$@@@@"},
				{"UNBANDING_INFO",		"311154"},
				{"BANK_RETCODE",		"00000"},
				{"BANK_TRANSMSG",		""},
		});
		
		List<Map<String, Object>>	ret = new ArrayList<Map <String,Object>>();
		ret.add(req);
		ret.add(res);
		
		return ret;
		
	}
	
	// BT010204	手机欠费查询 
	private static List<Map<String, Object>> mockIcbcMobileQuery() {
		
		// The line is identified by PHONE_NO and UNIT_CODE 299, the same unit code the landline
		// query request sends.
		Map<String, Object>	req = MapUtil.newArrayMap(new Object[][] {
				{"TRADE_CODE",			"BT010204"},
				{"TRADE_USER",			"tradeUser1"},
				{"TRADE_PROCESS",		"djf"},
				{"TRADE_LOC",			"tianjin"},
				{"ORDER_ID",			"500000001"},
				{"PASS_THROUGH",		"pt1=1&pt2=2&pt3=3"},
				{"SIGNATURE",			"###sinature###"},
				{"STB_ID",				"1234567890"},
				{"USER",				"119032110"},
				{"PHONE_NO",			"13000000000"},
				{"UNIT_CODE",			"299"},
		});

		// FUND is 100, and there is no FASCAL_DATE; none of the query builders use the date
		// formatter.
		Map<String, Object>	res = MapUtil.newArrayMap(new Object[][] {
				{"TRADE_RESULT",		"OK"},
				{"TRADE_ID",			"10232303"},
				{"ORDER_ID",			"500000001"},
				{"PASS_THROUGH",		"djf"},
				{"SIGNATURE",			"RES$$$$@@@@"},
				{"FUND",				new BigDecimal(100.0)},
				{"MOBILE_USER",			"王大山"},
				{"BANK_RETCODE",		"00000"},
				{"BANK_TRANSMSG",		""},
		});
		
		List<Map<String, Object>>	ret = new ArrayList<Map <String,Object>>();
		ret.add(req);
		ret.add(res);
		
		return ret;
		
	}
	
	// BT010205	固定电话欠费查询
	private static List<Map<String, Object>> mockIcbcTelephoneQuery() {
		
		// USERNO takes the place of PHONE_NO as the account key for this query.
		Map<String, Object>	req = MapUtil.newArrayMap(new Object[][] {
				{"TRADE_CODE",			"BT010205"},
				{"TRADE_USER",			"tradeUser1"},
				{"TRADE_PROCESS",		"djf"},
				{"TRADE_LOC",			"tianjin"},
				{"ORDER_ID",			"500000001"},
				{"PASS_THROUGH",		"pt1=1&pt2=2&pt3=3"},
				{"SIGNATURE",			"###sinature###"},
				{"STB_ID",				"1234567890"},
				{"USER",				"119032110"},
				{"USERNO",				"60000000"},
				{"UNIT_CODE",			"299"},
		});

		// Adds CONT, CUST_NAME and PERINO to the shared response fields; PERINO 201105 is stored
		// as a six-digit string, not a number.
		Map<String, Object>	res = MapUtil.newArrayMap(new Object[][] {
				{"TRADE_RESULT",		"OK"},
				{"TRADE_ID",			"10232303"},
				{"ORDER_ID",			"500000001"},
				{"PASS_THROUGH",		"djf"},
				{"SIGNATURE",			"RES$$$$@@@@"},
				{"FUND",				new BigDecimal(100.0)},
				{"CONT",				"1001"},
				{"CUST_NAME",			"YH"},
				{"PERINO",				"201105"},
				{"BANK_RETCODE",		"00000"},
				{"BANK_TRANSMSG",		""},
		});
		
		List<Map<String, Object>>	ret = new ArrayList<Map <String,Object>>();
		ret.add(req);
		ret.add(res);
		
		return ret;
		
	}
	
	// BT010206	燃气欠费查询
	private static List<Map<String, Object>> mockIcbcGasQuery() {
		
		// Has no UNIT_CODE, so USERNO alone identifies the account.
		Map<String, Object>	req = MapUtil.newArrayMap(new Object[][] {
				{"TRADE_CODE",			"BT010206"},
				{"TRADE_USER",			"tradeUser1"},
				{"TRADE_PROCESS",		"djf"},
				{"TRADE_LOC",			"tianjin"},
				{"ORDER_ID",			"500000001"},
				{"PASS_THROUGH",		"pt1=1&pt2=2&pt3=3"},
				{"SIGNATURE",			"###sinature###"},
				{"STB_ID",				"1234567890"},
				{"USER",				"119032110"},
				{"USERNO",				"01234567890"},
		});

		// Adds only FUND to the shared response fields.
		Map<String, Object>	res = MapUtil.newArrayMap(new Object[][] {
				{"TRADE_RESULT",		"OK"},
				{"TRADE_ID",			"10232303"},
				{"ORDER_ID",			"500000001"},
				{"PASS_THROUGH",		"djf"},
				{"SIGNATURE",			"RES$$$$@@@@"},
				{"FUND",				new BigDecimal(100.0)},
				{"BANK_RETCODE",		"00000"},
				{"BANK_TRANSMSG",		""},
		});
		
		List<Map<String, Object>>	ret = new ArrayList<Map <String,Object>>();
		ret.add(req);
		ret.add(res);
		
		return ret;
		
	}

	// BT010207	取水网欠费信息
	private static List<Map<String, Object>> mockIcbcWaterQuery() {
		
		// Same fields as the gas query request, plus a MONTH string, 201104.
		Map<String, Object>	req = MapUtil.newArrayMap(new Object[][] {
				{"TRADE_CODE",			"BT010207"},
				{"TRADE_USER",			"tradeUser1"},
				{"TRADE_PROCESS",		"djf"},
				{"TRADE_LOC",			"tianjin"},
				{"ORDER_ID",			"500000001"},
				{"PASS_THROUGH",		"pt1=1&pt2=2&pt3=3"},
				{"SIGNATURE",			"###sinature###"},
				{"STB_ID",				"1234567890"},
				{"USER",				"119032110"},
				{"USERNO",				"01234567890"},
				{"MONTH",				"201104"},
		});

		// Same content as the gas query response, FUND 100 included.
		Map<String, Object>	res = MapUtil.newArrayMap(new Object[][] {
				{"TRADE_RESULT",		"OK"},
				{"TRADE_ID",			"10232303"},
				{"ORDER_ID",			"500000001"},
				{"PASS_THROUGH",		"djf"},
				{"SIGNATURE",			"RES$$$$@@@@"},
				{"FUND",				new BigDecimal(100.0)},
				{"BANK_RETCODE",		"00000"},
				{"BANK_TRANSMSG",		""},
		});
		
		List<Map<String, Object>>	ret = new ArrayList<Map <String,Object>>();
		ret.add(req);
		ret.add(res);
		
		return ret;
		
	}
	
	// BT010207	银行账号校验密码
	private static List<Map<String, Object>> mockIcbcAccountPasswd() {
		
		// Trade code BT010207 is the same value the water query sends, so the other fields, here
		// BANK_PAY_ACCOUNT and BANK_PAY_PASS, are what set the two requests apart.
		Map<String, Object>	req = MapUtil.newArrayMap(new Object[][] {
				{"TRADE_CODE",			"BT010207"},
				{"TRADE_USER",			"tradeUser1"},
				{"TRADE_PROCESS",		"djf"},
				{"TRADE_LOC",			"tianjin"},
				{"ORDER_ID",			"500000001"},
				{"PASS_THROUGH",		"pt1=1&pt2=2&pt3=3"},
				{"SIGNATURE",			"###sinature###"},
				{"STB_ID",				"1234567890"},
				{"USER",				"119032110"},
				{"BANK_PAY_ACCOUNT",	"652348"},
				{"BANK_PAY_PASS",		"###111111###"},
		});

		// Holds no business fields beyond the shared response set, so TRADE_RESULT OK with
		// BANK_RETCODE 00000 is the whole answer.
		Map<String, Object>	res = MapUtil.newArrayMap(new Object[][] {
				{"TRADE_RESULT",		"OK"},
				{"TRADE_ID",			"10232303"},
				{"ORDER_ID",			"500000001"},
				{"PASS_THROUGH",		"djf"},
				{"SIGNATURE",			"RES$$$$@@@@"},
				{"BANK_RETCODE",		"00000"},
				{"BANK_TRANSMSG",		""},
		});
		
		List<Map<String, Object>>	ret = new ArrayList<Map <String,Object>>();
		ret.add(req);
		ret.add(res);
		
		return ret;
		
	}

	// 缴费交易查询
	private static List<Map<String, Object>> mockIcbcPayTradeQuery() {
		
		// Same fields as the account password request, without BANK_PAY_PASS.
		Map<String, Object>	req = MapUtil.newArrayMap(new Object[][] {
				{"TRADE_CODE",			"BT010207"},
				{"TRADE_USER",			"tradeUser1"},
				{"TRADE_PROCESS",		"djf"},
				{"TRADE_LOC",			"tianjin"},
				{"ORDER_ID",			"500000001"},
				{"PASS_THROUGH",		"pt1=1&pt2=2&pt3=3"},
				{"SIGNATURE",			"###sinature###"},
				{"STB_ID",				"1234567890"},
				{"USER",				"119032110"},
				{"BANK_PAY_ACCOUNT",	"652348"},
		});

		// Starts with only four keys and has no BANK_RETCODE or BANK_TRANSMSG, unlike the other
		// responses; PAY_RECORDS is added after it is built.
		Map<String, Object>	res = MapUtil.newArrayMap(new Object[][] {
				{"TRADE_RESULT",		"OK"},
				{"ORDER_ID",			"500000001"},
				{"PASS_THROUGH",		"djf"},
				{"SIGNATURE",			"RES$$$$@@@@"},
		});
		
		// Each record is its own map, and its PAY_TYPE values, Z0101 and Z0102, match the BIZ_TYPE
		// of the mobile and telephone pay requests.
		List<Map<String, Object>>	records = new ArrayList<Map<String,Object>>();
		records.add(MapUtil.newArrayMap(new Object[][] {
				{"PAY_DATE",			"20110301"},
				{"PAY_TYPE",			"Z0101"},
				{"PAY_FUND",			new BigDecimal(110.0)},
				{"PAY_DESC",			""},
		}));
		records.add(MapUtil.newArrayMap(new Object[][] {
				{"PAY_DATE",			"20110305"},
				{"PAY_TYPE",			"Z0102"},
				{"PAY_FUND",			new BigDecimal(50.0)},
				{"PAY_DESC",			""},
		}));
		// The nested list is stored as a plain Object value, so readers must cast it back to a
		// list of maps to reach the two records with PAY_FUND 110 and 50.
		res.put("PAY_RECORDS", records);
		
		List<Map<String, Object>>	ret = new ArrayList<Map <String,Object>>();
		ret.add(req);
		ret.add(res);
		
		return ret;
		
	}

}
