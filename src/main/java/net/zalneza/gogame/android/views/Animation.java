package net.zalneza.gogame.android.views;

/**
 * A short board effect at one point: a ring that widens and fades around a stone just played.
 * Times are in seconds.
 */
public class Animation {
    public final int x;
    public final int y;
    private final float duration;
    private float elapsed;

    public Animation(int x, int y, float duration) {
        this.x = x;
        this.y = y;
        this.duration = duration;
    }

    public void update(float deltaTime) {
        elapsed = Math.min(duration, elapsed + deltaTime);
    }

    public boolean isFinished() {
        return elapsed >= duration;
    }

    /** 0 at the start, 1 at the end. */
    public float getProgress() {
        return duration <= 0 ? 1f : elapsed / duration;
    }
}
