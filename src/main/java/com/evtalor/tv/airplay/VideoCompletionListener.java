package com.evtalor.tv.airplay;

import android.media.MediaPlayer;

import com.evtalor.tv.dlna.DlnaPlayer;

/**
 * Completion callback shared by both video players, mirroring VideoPreparedListener's kind rule.
 */
public final class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    public final int kind;
    public final Object player;

    public VideoCompletionListener(Object player, int kind) {
        this.kind = kind;
        this.player = player;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        // Kind 0 casts to AirPlayVideoPlayer, any other kind to DlnaPlayer, so kind must match the
        // object stored.
        switch (this.kind) {
            case 0:
                AirPlayVideoPlayer.onPlayerCompleted((AirPlayVideoPlayer) this.player, mp);
                return;
            default:
                DlnaPlayer.onPlayerCompleted((DlnaPlayer) this.player, mp);
                return;
        }
    }
}
