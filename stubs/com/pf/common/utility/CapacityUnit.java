package com.pf.common.utility;

/** Stands in for the maker's storage-size units (powers of 1024), converting like TimeUnit. */
public enum CapacityUnit {
    BYTES(1L), KBS(1L << 10), MBS(1L << 20), GBS(1L << 30);

    private final long bytes;

    CapacityUnit(long bytes) {
        this.bytes = bytes;
    }

    /** Converts an amount in the given unit to this unit. */
    public long convert(long amount, CapacityUnit unit) {
        return amount * unit.bytes / bytes;
    }

    /** Converts an amount in this unit to bytes. */
    public long convert(long amount) {
        return amount * bytes;
    }

    public long toBytes(long amount) {
        return amount * bytes;
    }

}
