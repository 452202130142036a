/*
 * Keeps a DirectoryMonitor running: while started is true its loop checks the monitor's thread
 * and, if that is missing or dead, calls the monitor's stop() and then start(), sleeping between
 * checks.
 */
package com.torsazo.tvpay.commons.directorymonitor;

public class DirectoryMonitorWatchDog implements Runnable {

    private DirectoryMonitor directoryMonitor;

    private int interval = 10;

    public DirectoryMonitorWatchDog(DirectoryMonitor directoryMonitor, int interval) {
        this.directoryMonitor = directoryMonitor;
        this.interval = interval;
    }

    private boolean started = true;

    private Thread dogThread = null;

    @Override
    public void run() {
        while (started) {
            Thread t = directoryMonitor.getMonitorThread();
            if (t == null || !t.isAlive()) {
                try {
                    directoryMonitor.stop();
                } catch (Exception e) {
                }
                directoryMonitor.start();
            }
            try {
                // Unlike the monitor's seconds, this interval is taken as milliseconds.
                Thread.sleep(interval);
            } catch (InterruptedException e) {
            }
        }
    }

    public Thread getDogThread() {
        return dogThread;
    }

    public void start() {
        // Ends any earlier dog thread before a new one begins.
        stop();
        started = true;
        dogThread = new Thread(this);
        dogThread.start();
    }

    public void stop() {
        // The dog restarting the monitor calls this through the monitor's stop(); it goes on.
        if (Thread.currentThread() == dogThread) {
            return;
        }
        started = false;
        if (dogThread != null) {
            try {
                started = false;
                // Waits interval plus 200 ms so the loop can see started is false and leave before
                // the interrupt and forced stop.
                Thread.sleep(interval + 200);
                dogThread.interrupt();
                @SuppressWarnings("deprecation")
                Thread t = dogThread;
                t.stop();
            } catch (Exception e) {
            }
        }
    }
}
