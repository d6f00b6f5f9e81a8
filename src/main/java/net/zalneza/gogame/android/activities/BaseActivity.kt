package net.zalneza.gogame.android.activities

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import net.zalneza.gogame.R
import net.zalneza.gogame.android.util.GameSounds
import net.zalneza.gogame.android.views.BoardView
import java.util.Random

/**
 * Base of the board screens. The layout given to setContentView holds the BoardView (id
 * boardView); it is bound there, this screen becomes its listener and the board preferences
 * (theme, colour to play, sounds) are loaded. They are loaded again when the settings screen
 * started for REQUEST_PREFERENCES returns.
 */
abstract class BaseActivity : BaseActivity2(), BoardView.BoardListener {
    protected lateinit var _boardView: BoardView
    protected lateinit var _gameSounds: GameSounds

    /** "black", "white" or "random": the colour the user plays in problems. */
    protected var _tsumegoColor: String? = null

    protected var optionsMenu: Menu? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _gameSounds = GameSounds(this)
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        _boardView = findViewById(R.id.boardView)
        _boardView.setBoardListener(this)
        loadPreferences()
    }

    protected open fun loadPreferences() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        _boardView.setBoardTheme(prefs.getString(getString(R.string.pref_key_board_theme), getString(R.string.pref_default_board_theme)))
        _tsumegoColor = prefs.getString(getString(R.string.pref_key_tsumego_color), getString(R.string.pref_default_tsumego_color))
        _gameSounds.isEnabled = prefs.getBoolean(getString(R.string.pref_key_sounds), true)
        _boardView.invalidate()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        optionsMenu = menu
        return super.onCreateOptionsMenu(menu)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_PREFERENCES) {
            loadPreferences()
        }
    }

    fun playStoneSound(x: Int, y: Int) {
        _gameSounds.playMove()
    }

    companion object {
        /** Request code the board screens start Preferences with. */
        const val REQUEST_PREFERENCES = 501

        /** The app's theme, set by the application before any screen starts; 0 keeps the manifest's. */
        @JvmField
        var darkThemeResID = 0

        @JvmField
        val _random = Random()
    }
}
