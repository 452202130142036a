/*
 * Handles the pay method by copying AMOUNT into a new map under PAID, with validation switched on
 * for it.
 */
package com.torsazo.tvpay.connector.handler;

import com.torsazo.tvpay.connector.HandlerExtends;
import com.torsazo.tvpay.connector.HandlerValidatorRule;

import java.util.HashMap;
import java.util.Map;

/** A handler plug-in whose parameters are validated by its rules. */
@HandlerExtends(method = "pay", code = 2, funcCode = "A", validate = "on")
public class PayHandler extends TestHandler {

    /**
     * The rule names AMOUNT, its type String and a pattern of one or more digits.
     */
    @HandlerValidatorRule(rule = { "AMOUNT java.lang.String ^\\d+$ y" })
    public Map<String, Object> process(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("PAID", params.get("AMOUNT"));
        return result;
    }
}
