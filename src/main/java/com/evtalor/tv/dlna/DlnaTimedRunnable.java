package com.evtalor.tv.dlna;

/**
 * Runnable carrying a long argument; the owner type depends on kind.
 */
public final class DlnaTimedRunnable implements Runnable {
    public final int kind;
    public final Object owner;
    public final long value;

    public DlnaTimedRunnable(int kind, long value, Object owner) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void run() {
        // Kind 0 seeks a DlnaPlayer to value.
        switch (this.kind) {
            case 0:
                DlnaPlayer.runSeek((DlnaPlayer) this.owner, this.value);
                return;
        }
    }
}
