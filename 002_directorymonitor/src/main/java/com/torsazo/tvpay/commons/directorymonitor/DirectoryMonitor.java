/*
 * Polls a directory tree for file changes and reports them to listeners. The constructor records
 * every file's last-modified time. Each pass of run() sleeps, rescans into a fresh map and diffs
 * it against that snapshot while bringing the snapshot up to date. It then calls the listeners for
 * additions, updates and deletions. start() runs the loop on a new thread and stop() ends it; a
 * DirectoryMonitorWatchDog, created when the loop leaves without a stop, restarts the monitor
 * whenever its thread is missing or dead.
 */
package com.torsazo.tvpay.commons.directorymonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 目录监控器
 */
public class DirectoryMonitor implements Runnable {

    public final Logger logger = LoggerFactory.getLogger(getClass());

    private final static String SCAN_FILE_PREFIX = "";

    private boolean _stop = false;

    private String monitorPath;

    /**
     * Poll period in seconds here; the same number is handed to the watchdog, which sleeps that
     * many milliseconds.
     */
    private int interval = 10;

    /**
     * Snapshot keyed by absolute file path with last-modified milliseconds; after each diff it
     * matches the latest scan.
     */
    private Map<String, Long> currentFileMap;

    private List<MonitorListener> listeners = null;

    private Thread monitorThread = null;

    private DirectoryMonitorWatchDog _dmWatchDog = null;

    /**
     * Returns the live map, not a copy, so callers see the monitor thread change it.
     */
    public Map<String, Long> getCurrentFileMap(){
        return currentFileMap;
    }

    public void addListener(MonitorListener listener) {
        listeners.add(listener);
    }

    public DirectoryMonitor(String monitorPath, int interval) {
        this(new ArrayList<MonitorListener>(), monitorPath, interval);
    }

    public DirectoryMonitor(MonitorListener listener, String monitorPath, int interval) {
        this(new ArrayList<MonitorListener>(), monitorPath, interval);
        this.addListener(listener);
    }

    /**
     * The given list is kept and addListener adds to it. Scanning here keeps files present at
     * construction from being reported as additions on the first pass.
     */
    public DirectoryMonitor(List<MonitorListener> listeners, String monitorPath, int interval) {
        this.monitorPath = monitorPath;
        this.interval = interval;
        this.listeners = listeners; 
        currentFileMap = new HashMap<String, Long>();
        File file = new File(monitorPath);
        scanFileChanges(file, currentFileMap); 
    }

    @Override
    public void run() {
        File file = new File(monitorPath);
        while (_stop == false) {
            // Only InterruptedException is caught; any other exception, such as one from a
            // listener, ends run() without reaching the watchdog code below.
            try {
                Thread.sleep(interval * 1000);
                Map<String, Long> newFileMap = new HashMap<String, Long>();
                scanFileChanges(file, newFileMap); // 扫描所有文件
                Map<String, Map<String, Long>> changeFileMap = getChangeFileMap(newFileMap); // 获取改变的文件列表
                updateChanges(changeFileMap); // 根据文件改变情况通知监听器
            } catch (InterruptedException e) {
                logger.warn("对指定的文件路径进行监控时产生异常！", e);
            }
        }
        // A loop that ends while the monitor is not stopped (stop() followed at once by start())
        // starts a watchdog, or restarts it if its thread is not alive; after stop() none is.
        try {
            if (_stop) {
                return;
            } else if (_dmWatchDog == null) {
                _dmWatchDog = new DirectoryMonitorWatchDog(this, interval);
                _dmWatchDog.start();
            } else if (_dmWatchDog.getDogThread() == null || !_dmWatchDog.getDogThread().isAlive()) {
                _dmWatchDog.start();
            }
        } catch (Exception e) {
            logger.warn("看门狗线程异常！", e);
        }
    }

    /**
     * Walks the tree depth-first, recording only non-directory entries. list() returns null for a
     * path that is not a readable directory, so a missing root gives an empty map and every known
     * file then counts as deleted.
     */
    private void scanFileChanges(File file, Map<String, Long> newFileMap) {
        String[] fileList = file.list();
        if (null != fileList) {
            for (int i = 0; i < fileList.length; i++) {
                String pname = file.getAbsolutePath() + File.separator + fileList[i];
                File tempFile = new File(pname);
                if (tempFile.isDirectory()) {
                    scanFileChanges(tempFile, newFileMap);
                } else {
                    newFileMap.put(SCAN_FILE_PREFIX + pname, tempFile.lastModified());
                }
            }
        }
    }

    /**
     * Example: snapshot {a=100, b=200} and scan {a=150, c=300} give add {c=300}, update {a=150},
     * delete {b=200}, leaving the snapshot equal to the scan.
     */
    private Map<String, Map<String, Long>> getChangeFileMap(Map<String, Long> newFileMap) {
        Map<String, Map<String, Long>> changeFileMap = new HashMap<String, Map<String, Long>>(); // 变化的文件集合
        changeFileMap.put("add", new HashMap<String, Long>()); // 添加
        changeFileMap.put("update", new HashMap<String, Long>()); // 更新
        changeFileMap.put("delete", new HashMap<String, Long>()); // 删除
        // 遍历一遍新的集合，检查有没有添加的就行
        Iterator<String> iterator = newFileMap.keySet().iterator();
        String key;
        Long oldValue;
        Long newValue;
        while (iterator.hasNext()) {
            key = iterator.next();
            oldValue = currentFileMap.get(key);
            newValue = newFileMap.get(key);
            if (null == oldValue) {
                // 添加
                changeFileMap.get("add").put(key, newValue);
                // Adding to the snapshot here makes the second pass see equal times for new files,
                // so they are not also reported as updates.
                currentFileMap.put(key, newValue);
            }
        }
        // 遍历一遍老的集合，检查有没有删除或修改的就行
        iterator = currentFileMap.keySet().iterator();
        while (iterator.hasNext()) {
            key = iterator.next();
            oldValue = currentFileMap.get(key);
            newValue = newFileMap.get(key);
            if (null == newFileMap.get(key)) {
                // 删除
                changeFileMap.get("delete").put(key, oldValue);
                // Removal must go through the iterator during iteration, or the next next() call
                // throws ConcurrentModificationException.
                iterator.remove();
                currentFileMap.remove(key);
            } else {
                if (!newValue.equals(oldValue)) {
                    // 修改
                    changeFileMap.get("update").put(key, newValue);
                    currentFileMap.put(key, newValue);
                }
            }
        }
        return changeFileMap;
    }

    /**
     * Every listener hears each change, additions first, then updates, then deletions, with the
     * millisecond times wrapped as Date.
     */
    private void updateChanges(Map<String, Map<String, Long>> changeFileMap) {
        if (changeFileMap != null) {
            for (Map.Entry<String, Long> entry : changeFileMap.get("add").entrySet()) {
                for (MonitorListener l : listeners)
                    l.add(entry.getKey(), new Date(entry.getValue()));
            }
            for (Map.Entry<String, Long> entry : changeFileMap.get("update").entrySet()) {
                for (MonitorListener l : listeners)
                    l.update(entry.getKey(), new Date(entry.getValue()));
            }
            for (Map.Entry<String, Long> entry : changeFileMap.get("delete").entrySet()) {
                for (MonitorListener l : listeners)
                    l.delete(entry.getKey(), new Date(entry.getValue()));
            }
        }
    }

    public void start() {
        // 开始线程
        monitorThread = new Thread(this);
        // Cleared before the thread starts so the loop does not exit at once.
        _stop = false;
        monitorThread.start();
    }

    /**
     * The watchdog is stopped first so it does not restart the monitor during the wait. The caller
     * blocks for interval seconds plus 200 ms (10200 ms for 10), enough for a sleeping loop to
     * wake, see _stop and leave; only a thread still alive after that is interrupted and forcibly
     * stopped.
     */
    public void stop() {
        _stop = true;
        if (_dmWatchDog != null) {
            _dmWatchDog.stop();
        }
        try {
            Thread.sleep(interval * 1000 + 200);
            if (monitorThread != null && monitorThread.isAlive()) {
                monitorThread.interrupt();
                @SuppressWarnings("deprecation")
                Thread t = monitorThread;
                t.stop();
            }
            monitorThread = null;
        } catch (InterruptedException e1) {
        }
    }

    public Thread getMonitorThread() {
        return monitorThread;
    }

    public void setMonitorThread(Thread monitorThread) {
        this.monitorThread = monitorThread;
    }

    public List<MonitorListener> getListeners() {
        return listeners;
    }

}
