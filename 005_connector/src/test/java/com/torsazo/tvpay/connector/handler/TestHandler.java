package com.torsazo.tvpay.connector.handler;

import com.torsazo.tvpay.connector.Handler;

/** Base of the test handler plug-ins: holds the method and code that init() sets. */
public abstract class TestHandler implements Handler {
    private String method;
    private long code;

    public void setMethod(String method) { this.method = method; }
    public String getMethod() { return method; }
    public void setCode(long code) { this.code = code; }
    public long getCode() { return code; }
}
