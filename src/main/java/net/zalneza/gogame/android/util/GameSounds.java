package net.zalneza.gogame.android.util;

import android.content.Context;
import android.media.AudioManager;

/**
 * Board sounds: a stone played clicks with the platform's own key-click effect (no sound file).
 */
public class GameSounds {
    private final AudioManager audioManager;
    private boolean enabled = true;

    public GameSounds(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void playMove() {
        if (enabled && audioManager != null)
            audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, 1f);
    }
}
