/*
 * Handles the echo method by building a one-entry map whose REPLY text joins the NAME parameter
 * with the bank code of the injected listener.
 */
package com.torsazo.tvpay.connector.handler;

import com.torsazo.tvpay.connector.HandlerAutowired;
import com.torsazo.tvpay.connector.HandlerExtends;
import com.torsazo.tvpay.connector.HandlerJarMonitorListener;

import java.util.HashMap;
import java.util.Map;

/** A handler plug-in: answers METHOD=echo, with a bean of the connector's context autowired. */
@HandlerExtends(method = "echo", code = 0, funcCode = "1")
public class EchoHandler extends TestHandler {

    @HandlerAutowired
    private HandlerJarMonitorListener handlerJarMonitorListener;

    public Map<String, Object> process(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        // A missing NAME prints as "null"; the manager test expects "echo Ann from bank 001" from
        // this line.
        result.put("REPLY", "echo " + params.get("NAME") + " from bank " + handlerJarMonitorListener.getBankCode());
        return result;
    }
}
