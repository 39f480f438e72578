package com.evtalor.tv.airplay;

import android.media.MediaPlayer;

public final class AirPlayErrorListener implements MediaPlayer.OnErrorListener {
    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // MediaPlayer treats false as unhandled and then calls the completion listener; true stops
        // that.
        return AirPlayVideoPlayer.onPlayerError(mediaPlayer, what, extra);
    }
}
