package com.velvevia.nia_daniati.lengkap_offline;

/**
 * The record of one cached file: its local file name, size, present flag and download status.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String fileName = "";
    long size;
    boolean present;
    Status status = Status.READY;

    /**
     * Get a record for a file the cache does not know.
     *
     * @return a new record with no file, not present and READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
