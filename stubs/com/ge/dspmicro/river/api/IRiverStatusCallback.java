/*
 * Stand-in for the platform's API, which can't be had: only the members that this project calls.
 */
package com.ge.dspmicro.river.api;

/**
 * A service that rivers tell of the status of their transfers
 */
public interface IRiverStatusCallback {
    enum ContentCategory {
        REAL
    }

    void transferStatusChange(TransferStatus transferStatus);

    ContentCategory getContentCategory();
}
