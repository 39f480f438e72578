package com.evtalor.tv.dlna;

import j0.z_2;

import n0.y_2;

import o0.A_2;
import o0.t_2;

import p0.k_2;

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
        long value = this.value;
        Object owner = this.owner;
        // Kind 0 seeks a DlnaPlayer to value. Any other kind expects an F0.d_2 owner and forwards
        // value in an event with code 1010.
        switch (this.kind) {
            case 0:
                DlnaPlayer.runSeek((DlnaPlayer) owner, value);
                return;
            default:
                F0.d_2 dispatcher = (F0.d_2) owner;
                String text = z_2.a;
                A_2 collector = ((y_2) (k_2) dispatcher.c).a.s;
                o0.a_2 event = collector.k();
                collector.l(event, 1010, new t_2(event, value));
                return;
        }
    }
}
