/*
 * Receives a callback per changed file path with its modification time; deletions carry the last
 * recorded time.
 */
package com.torsazo.tvpay.commons.directorymonitor;

import java.util.Date;

/**
 * 目录监听者
 */
public interface MonitorListener {
    public abstract void add(String fileName, Date modifiedDate);

    public abstract void update(String fileName, Date modifiedDate);

    public abstract void delete(String fileName, Date modifiedDate);
}
