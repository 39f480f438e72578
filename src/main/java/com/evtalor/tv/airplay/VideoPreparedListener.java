package com.evtalor.tv.airplay;

import android.media.MediaPlayer;

import com.evtalor.tv.dlna.DlnaPlayer;

/**
 * Prepared callback shared by the AirPlay and DLNA video players.
 */
public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    public final int kind;
    public final Object player;

    public VideoPreparedListener(Object player, int kind) {
        this.kind = kind;
        this.player = player;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        // Kind 0 needs an AirPlayVideoPlayer, any other kind a DlnaPlayer. A wrong pairing fails
        // with ClassCastException only once preparation finishes.
        switch (this.kind) {
            case 0:
                AirPlayVideoPlayer.onPlayerPrepared((AirPlayVideoPlayer) this.player, mp);
                return;
            default:
                DlnaPlayer.onPlayerPrepared((DlnaPlayer) this.player, mp);
                return;
        }
    }
}
