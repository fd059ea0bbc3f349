/*
 * Stand-in for the platform's API, which can't be had: only the members that this project calls.
 */
package com.ge.dspmicro.river.api;

import java.util.UUID;

/**
 * The state of one transfer of a river
 */
public class TransferStatus {
    public enum State {
        IN_PROGRESS, COMPLETED, FAILED
    }

    private final UUID transferUuid;
    private final State state;

    public TransferStatus(UUID transferUuid, State state) {
        this.transferUuid = transferUuid;
        this.state = state;
    }

    public UUID getTransferUuid() {
        return transferUuid;
    }

    public State getState() {
        return state;
    }
}
