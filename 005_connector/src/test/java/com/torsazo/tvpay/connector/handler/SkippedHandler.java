/*
 * A handler marked UnSupportedConnectorHanler whose process only throws, so any request routed to
 * it ends in IllegalStateException.
 */
package com.torsazo.tvpay.connector.handler;

import com.torsazo.tvpay.connector.HandlerExtends;
import com.torsazo.tvpay.connector.UnSupportedConnectorHanler;

import java.util.Map;

@UnSupportedConnectorHanler
@HandlerExtends(method = "skipped", code = 5, funcCode = "S")
public class SkippedHandler extends TestHandler {

    public Map<String, Object> process(Map<String, Object> params) {
        throw new IllegalStateException("not supported");
    }
}
