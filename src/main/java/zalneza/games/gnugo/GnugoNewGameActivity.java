/*
 * Starts a new game screen from GameActivity2 with GnugoEngine as the bot.
 */
package zalneza.games.gnugo;

import net.zalneza.gogame.android.activities.GameActivity2;

public final class GnugoNewGameActivity extends GameActivity2 {
    @Override
    protected Class<?> getBotClass() {
        return GnugoEngine.class;
    }
}
