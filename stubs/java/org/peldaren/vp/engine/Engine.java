/*
 * The call record and the download queue sit behind one lock, so worker and main-thread calls
 * never interleave inside a single entry. Handles start at 1, and nextDownload answers 0 when
 * nothing is waiting.
 */
package org.peldaren.vp.engine;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the state of the app's native engine, which is not rebuilt here: stubs/engine.c
 * forwards each native method to this class. It records every call in order, with its arguments,
 * and holds the engine's download queue, which the engine's own part (a test or the start) fills.
 */
public final class Engine {
    private static final List<String> calls = new ArrayList<String>();
    private static final ArrayDeque<Long> waitingDownloads = new ArrayDeque<Long>();
    private static final Map<Long, String[]> downloads = new HashMap<Long, String[]>();
    private static long lastDownload = 0;

    public static synchronized List<String> getCalls() {
        return new ArrayList<String>(calls);
    }

    public static synchronized void clearCalls() {
        calls.clear();
    }

    /** Queues a download as the engine does; a Downloader worker picks it up. */
    public static synchronized long queueDownload(String url, String filename) {
        downloads.put(++lastDownload, new String[] { url, filename });
        waitingDownloads.add(lastDownload);
        return lastDownload;
    }

    static synchronized void record(String call) {
        calls.add(call);
    }

    static void record(String name, String argument) {
        record(name + " " + argument);
    }

    static void record(String name, double first, double second, int count) {
        record(name + " " + (float) first + (count > 1 ? " " + (float) second : ""));
    }

    static synchronized long nextDownload() {
        Long download = waitingDownloads.poll();
        return download == null ? 0 : download;
    }

    static synchronized String downloadURL(long download) {
        return downloads.get(download)[0];
    }

    static synchronized String downloadFilename(long download) {
        return downloads.get(download)[1];
    }
}
