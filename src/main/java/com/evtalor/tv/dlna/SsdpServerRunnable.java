package com.evtalor.tv.dlna;

/**
 * Runs one SsdpServer job on its executing thread.
 */
public final class SsdpServerRunnable implements Runnable {
    public final int kind;
    public final SsdpServer server;

    public SsdpServerRunnable(SsdpServer server, int kind) {
        this.kind = kind;
        this.server = server;
    }

    @Override
    public final void run() {
        // Kind 0 runs the receive loop. Every other kind runs the periodic announcement.
        switch (this.kind) {
            case 0:
                SsdpServer.runReceiveLoop(this.server);
                return;
            default:
                SsdpServer.runPeriodicAnnounce(this.server);
                return;
        }
    }
}
