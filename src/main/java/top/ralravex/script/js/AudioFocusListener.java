/*
 * Passes each audio focus change code from AudioManager straight to Audio.handleFocusChange.
 */
package top.ralravex.script.js;

import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    @Override
    public final void onAudioFocusChange(int i) {
        Audio.handleFocusChange(i);
    }
}
