package com.evtalor.tv.dlna;

import java.net.Socket;
import java.util.concurrent.CountDownLatch;

/**
 * Deferred UPnP or DLNA job whose owner and payload types both depend on kind.
 */
public final class UpnpServerRunnable implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object payload;

    public UpnpServerRunnable(int kind, Object owner, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Kind 0 uses UpnpHttpServer plus Subscription, kind 2 uses a String, and any other kind
        // uses a Socket. Kind 1 is the exception: owner is a DlnaPlayer and payload a
        // CountDownLatch. Mismatches throw ClassCastException on the running thread.
        switch (this.kind) {
            case 0:
                UpnpHttpServer.runNotifySubscription((UpnpHttpServer) this.owner, (UpnpHttpServer.Subscription) this.payload);
                return;
            case 1:
                DlnaPlayer.runSnapshot((DlnaPlayer) this.owner, (CountDownLatch) this.payload);
                return;
            case 2:
                UpnpHttpServer.runNotifySid((UpnpHttpServer) this.owner, (String) this.payload);
                return;
            default:
                UpnpHttpServer.runHandleSocket((UpnpHttpServer) this.owner, (Socket) this.payload);
                return;
        }
    }
}
