/*
 * Board screen that is not in challenge mode and ignores cursor movement.
 */
package net.zalneza.gogame.android.activities;

public class TsumegoBoardActivity extends GameActivity {

	@Override
	protected boolean isChallengeMode() {
		return false;
	}

	@Override
	public void onCursorMoved(int x, int y) {}

}
