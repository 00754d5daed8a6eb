/*
 * Forwards MediaPlayer playback errors to Audio.handlePlaybackError, whose boolean tells the
 * player whether the error was handled.
 */
package top.ralravex.script.js;

import android.media.MediaPlayer;

public final class AudioErrorListener implements MediaPlayer.OnErrorListener {
    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
        return Audio.handlePlaybackError(mediaPlayer, i, i2);
    }
}
