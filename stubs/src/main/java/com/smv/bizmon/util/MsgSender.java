/*
 * Stand-in for the business-monitor client, whose server is not rebuilt: it logs one line per
 * trade instead of sending it to the monitor.
 */
package com.smv.bizmon.util;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsgSender {

    private static final Logger logger = LoggerFactory.getLogger(MsgSender.class);

    public static void send(Map<String, Object> request, Map<String, Object> output) {
        logger.info("trade TRADE_CODE={} CLIENT_ID={} ACTION_RESULT={} ERROR_CODE={}", new Object[] { request.get("TRADE_CODE"),
                request.get("CLIENT_ID"), output.get("ACTION_RESULT"), output.get("ERROR_CODE") });
    }
}
