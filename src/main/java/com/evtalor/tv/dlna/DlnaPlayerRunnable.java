package com.evtalor.tv.dlna;

/**
 * Posts one DlnaPlayer operation, selected by kind, to whichever thread runs it.
 */
public final class DlnaPlayerRunnable implements Runnable {
    public final int kind;
    public final DlnaPlayer player;

    public DlnaPlayerRunnable(DlnaPlayer player, int kind) {
        this.kind = kind;
        this.player = player;
    }

    @Override
    public final void run() {
        // Kinds 0 to 6 are play, release, set URI, stop, pause, set volume, attach surface. Every
        // other value mutes, so new operations need a new case before default.
        switch (this.kind) {
            case 0:
                DlnaPlayer.runPlay(this.player);
                return;
            case 1:
                DlnaPlayer.runRelease(this.player);
                return;
            case 2:
                DlnaPlayer.runSetUri(this.player);
                return;
            case 3:
                DlnaPlayer.runStop(this.player);
                return;
            case 4:
                DlnaPlayer.runPause(this.player);
                return;
            case 5:
                DlnaPlayer.runSetVolume(this.player);
                return;
            case 6:
                DlnaPlayer.runAttachSurface(this.player);
                return;
            default:
                DlnaPlayer.runSetMuted(this.player);
                return;
        }
    }
}
