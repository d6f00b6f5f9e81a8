/*
 * Runs a board screen where the user plays through a set of problems, one at a time. onCreate
 * reads the intent extras and wires the buttons. Each onStart builds a ProblemSet, either from a
 * document URI through PackNavigator or from the problem database through ProblemSetImpl, and
 * positions it at lastProblemIndex. onStop saves progress and closes the set. A tap goes through
 * onPress, then playMove and updateControls; a correct move with answers hidden locks the board
 * until DelayHandler plays the reply. Bookmark and report work runs on AsyncTasks, and their
 * results are applied back on the main thread.
 */
package net.zalneza.gogame.android.activities

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteException
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.preference.PreferenceManager
import android.support.v4.provider.DocumentFile
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.ads.AdSize

import java.util.Locale

import net.zalneza.commonlib.ErrorLogger
import net.zalneza.commonlib.util.AppUtils
import net.zalneza.gogame.R
import net.zalneza.gogame.android.GoCommonBinder
import net.zalneza.gogame.android.util.AdManager
import net.zalneza.gogame.android.solver.PackNavigator
import net.zalneza.gogame.android.solver.ProblemSolver
import net.zalneza.gogame.android.solver.ProblemStatusListener
import net.zalneza.problemappslib.Problem
import net.zalneza.problemappslib.problemset.ProblemSet
import net.zalneza.problemappslib.problemset.ProblemSetImpl
import net.zalneza.problemappslib.db.ProblemCursorLoader
import net.zalneza.problemappslib.db.model.Bookmark

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Subclasses must supply isChallengeMode and may override the open hooks: createProblemSet,
 * loadProblem, updateControls, onBoardStateChanged, updateTitle, restartProblem and
 * canRestartProblem.
 */
abstract class GameActivity : BaseActivity(), View.OnClickListener {
    protected lateinit var commonBinder: GoCommonBinder
    /**
     * Non-null only between onStart and onStop, because onStop closes the set and clears it; code
     * that can run outside that window checks for null first.
     */
    protected var problemSet: ProblemSet<ProblemSolver>? = null
        private set
    /**
     * Cleared by showProblem and set by updateControls, so a solved status is passed to
     * appListener at most once for each problem shown.
     */
    private var solvedReported: Boolean = false
    protected lateinit var adsHelper: AdManager
    /**
     * Set only when the Application object implements ProblemStatusListener; otherwise progress
     * and solved reports are skipped.
     */
    private var appListener: ProblemStatusListener? = null
    private var problemRefEnabled: Boolean = false

    protected open val isTsumegoMode: Boolean
        get() = _isTsumegoMode
    /**
     * When false, onCreateOptionsMenu removes the problem-ref menu item.
     */
    protected open val isProblemRefEnabled: Boolean
        get() = problemRefEnabled
    /**
     * True from the moment a ReportTask is constructed until its onPostExecute runs; a second send
     * during that time is only logged.
     */
    private var reportRunning: Boolean = false
    /**
     * True from onCreate until the first onStart has shown a problem, so later onStart calls only
     * rebuild and reposition the set without reloading the board.
     */
    private var firstStart: Boolean = false
    /**
     * Filled by BookmarkCheckTask and BookmarkToggleTask; it picks the add or remove title of the
     * bookmark menu item.
     */
    private var bookmarked: Boolean = false
    private var _isTsumegoMode: Boolean = false
    /**
     * Taken from an intent extra with a default of -1; a negative value makes createProblemSet
     * start at the pack's rank, and values 0..10 hide the bookmark menu item.
     */
    private var problemIndex: Int = 0
    protected var packName: String? = null
        private set
    private var subtitleText: String? = null
    protected var problemNumberText: String = ""
        private set
    /**
     * The set counts from zero but the display counts from one, e.g. currentProblemNumber 4 gives
     * "5".
     */
    protected open val problemNumberString: String
        get() = Integer.toString(problemSet!!.currentProblemNumber + 1)



    // views
    protected lateinit var panelComment: View
    protected lateinit var txtComment: TextView
    private var adContainer: ViewGroup? = null
    private var bottomBar: View? = null
    /**
     * Created with the activity, so its messages are handled on the main thread's looper.
     */
    private val delayHandler = DelayHandler()

    /**
     * With a data URI, the extra naming a file makes the URI a tree whose named child is opened,
     * and packName is taken from another extra if still null; without that extra, the URI is a
     * single document. With no URI, the pack is found by packName. A failed lookup throws through
     * !!, which onStart catches.
     */
    protected open fun createProblemSet(): ProblemSet<ProblemSolver> {
        val uri = intent.data
        if (uri != null) {
            val problemId = intent.getStringExtra("net.zalneza.android.go.BTBA_G")
            val mainDoc = if (problemId != null) {
                val mainDir = DocumentFile.fromTreeUri(this, uri)
                mainDir!!.findFile(problemId).also {
                    if (packName == null) {
                        packName = intent.getStringExtra("net.zalneza.android.go.BTBA_H")
                    }
                }
            } else {
                DocumentFile.fromSingleUri(this, uri)
            }
            return PackNavigator(this, packName!!, mainDoc!!, isTsumegoMode, problemIndex)
        } else {
            val pack = commonBinder.packs!!.findBySku(packName!!)
            var problemNumber = problemIndex
            // Example: problemIndex -1 and a pack rank of 7 open ProblemSetImpl at problem 7.
            if (problemNumber < 0) {
                problemNumber = pack!!.rank
            }

            return ProblemSetImpl(commonBinder.problemDatabase!! as ProblemCursorLoader<ProblemSolver>, commonBinder.sharedPrefsHelper, pack!!.productId, problemNumber)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_board_tsumego)

        window?.setBackgroundDrawable(null)

        commonBinder = application as GoCommonBinder

        adsHelper = AdManager(this)
        // isAdsEnabled is always false as written, so the flags are 0 and the banner and
        // interstitial calls below are skipped.
        adsHelper.setFlags(if (isAdsEnabled) 1 else 0)
        firstStart = true

        supportActionBar!!.apply {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        panelComment = findViewById<View>(R.id.panel_comment)
        txtComment = findViewById(R.id.txt_comment) as TextView
        adContainer = findViewById(R.id.ad_container) as ViewGroup?
        bottomBar = findViewById<View>(R.id.bottom_bar)
        val btnPrev = findViewById<View>(R.id.btn_nav_previous)
        val btnRestart = findViewById<View>(R.id.btn_restart)
        val btnUndo = findViewById<View>(R.id.btn_undo)
        val btnHint = findViewById<View>(R.id.btn_hint)
        val btnNext = findViewById<View>(R.id.btn_nav_next)

        btnPrev.setOnClickListener(this)
        btnRestart.setOnClickListener(this)
        btnUndo.setOnClickListener(this)
        btnHint.setOnClickListener(this)
        btnNext.setOnClickListener(this)
        // Runs again from loadPreferences, so a theme change repaints the bar.
        updateBottomBarColor()

        // Challenge mode has no hint, no stepping back and no undo.
        if (isChallengeMode) {
            setViewVisible(R.id.btn_hint, false)
            setViewVisible(R.id.btn_nav_previous, false)
            setViewVisible(R.id.btn_undo, false)
        }

        val app = application
        if (app is ProblemStatusListener) {
            appListener = app
        }

        problemIndex = intent.getIntExtra("net.lrstudio.android.go.BTBA_E", -1)
        packName = intent.getStringExtra("net.lrstudio.android.go.BTBA_B")
        // Tsumego mode is on only when all three signals are absent: the boolean extra is false,
        // no pack name is given, and the other extra is missing.
        _isTsumegoMode = !(intent.getBooleanExtra("net.lrstudio.android.go.BTBA_A", false)
                || packName != null
                || intent.hasExtra("net.lrstudio.android.go.BTBA_C"))

        // On recreation the index comes from "last_tsumego".
        if (savedInstanceState != null) {
            lastProblemIndex = savedInstanceState.getInt("last_tsumego")
        } else {
            lastProblemIndex = intent.getIntExtra("net.lrstudio.android.go.BTBA_F", 0)
            // A fresh launch clears the shared currentProblem, so onStart loads through
            // loadInitialProblem instead of redisplaying a stale problem.
            currentProblem = null
        }

        if (adContainer != null && isAdsEnabled) {
            adsHelper.attachBanner(adContainer!!, AdSize.BANNER)
        }
    }

    override fun loadPreferences() {
        super.loadPreferences()
        updateBottomBarColor()
    }

    private fun updateBottomBarColor() {
        // The bottom bar takes the board theme's colour; the ?. skips layouts without a bottom
        // bar.
        bottomBar?.setBackgroundColor(_boardView.theme.boardColor)
    }

    /**
     * The position to restore. loadProblem updates it after every load, and onSaveInstanceState
     * saves it once the set is closed.
     */
    private var lastProblemIndex: Int = 0

    private fun setHomeAsUpIcon(iconRes: Int) {
        supportActionBar!!.setHomeAsUpIndicator(iconRes)
    }

    override fun onStart() {
        super.onStart()

        try {
            // The set is rebuilt on every start because onStop closes it.
            problemSet = createProblemSet()
            // On failure the user sees a toast, the error is logged and the activity finishes; the
            // return keeps the display code below from touching a missing set.
            problemSet!!.moveTo(lastProblemIndex)
        } catch (e: Exception) {
            Toast.makeText(this, "Error while loading pack: " + e.message, Toast.LENGTH_SHORT).show()
            e.printStackTrace()
            ErrorLogger.logException(e)
            finish()
            return
        }

        // On first start, a problem kept from before recreation is redrawn as is; otherwise the
        // problem at lastProblemIndex is loaded.
        if (firstStart) {
            if (currentProblem != null) {
                showProblem(true)
            } else {
                loadInitialProblem()
            }

            firstStart = false
        }
    }

    override fun onResume() {
        super.onResume()

        if (isAdsEnabled) {
            adsHelper.resumeAds()
        }
    }

    override fun onPause() {
        super.onPause()

        if (isAdsEnabled) {
            adsHelper.pauseAds()
        }
    }

    override fun onStop() {
        super.onStop()

        if (problemSet != null) {
            // Runs before close because saveProgress reads currentProblemNumber from the open set.
            saveProgress()
            problemSet!!.close()
            problemSet = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        adsHelper.destroyBanner()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // After onStop (which closes the set) lastProblemIndex holds the current number.
        outState.putInt("last_tsumego", if (problemSet != null) problemSet!!.currentProblemNumber else lastProblemIndex)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handled items return true; any other id is passed to the superclass.
        when (item.itemId) {
            R.id.menu_settings -> startActivityForResult(Intent(this, Preferences::class.java), REQUEST_PREFERENCES)
            R.id.menu_report -> showReportDialog()
            R.id.menu_toggle_bookmark -> toggleBookmark()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(if (isChallengeMode) R.menu.actionbar_challenge_board else R.menu.actionbar_tsumego_board, menu)
        val resources = resources
        val languageCode = resources.configuration.locale.language
        val reportUrl = getString(R.string.problem_report_url)

        // The report item is dropped for Japanese, Korean and Chinese locales, and when the report
        // URL string is shorter than five characters.
        if (languageCode == "ja" || languageCode == "ko" || languageCode == "zh" || reportUrl.length < 5) {
            menu.removeItem(R.id.menu_report)
        }

        if (packName != null) {
            // The bookmark item stays only with a pack name, a bookmarks database and a
            // problemIndex outside 0..10, e.g. kept for -1 or 11 and removed for 5.
            if (commonBinder.bookmarksDatabase == null || (problemIndex in 0..10)) {
                menu.removeItem(R.id.menu_toggle_bookmark)
            }
        } else {
            menu.removeItem(R.id.menu_toggle_bookmark)
        }

        if (!isProblemRefEnabled) {
            menu.removeItem(R.id.menu_problem_ref)
        }

        // Runs once the menu exists, so the controls, the nav buttons and the bookmark title match
        // the current problem.
        refreshBoardState()
        updateNavButtons()

        return true
    }

    override fun onClick(v: View) {
        val id = v.id

        when (id) {
            R.id.btn_nav_previous -> if (problemSet!!.hasPrevious()) {
                stepProblem(next = false)
            }
            R.id.btn_nav_next -> if (problemSet != null) {
                goToNextProblem()
            }
            R.id.btn_undo -> {
                val problem = currentProblem
                if (problem != null) {
                    problem.undoLastMove(!_boardView.showAnswers)
                    refreshBoardState()
                }
            }
            // Toggling hints also changes onPress: with answers shown, no automatic reply is
            // played.
            R.id.btn_hint -> _boardView.showAnswers = !_boardView.showAnswers
            R.id.btn_restart -> if (problemSet != null) {
                restartProblem()
                refreshBoardState()
            }
        }
    }

    /**
     * Ignored when no problem is loaded. The board is refreshed whether or not the move was
     * accepted; sound and the move animation follow only a successful move.
     */
    override fun onPress(x: Int, y: Int) {
        val problem = currentProblem ?: return
        val success = problem.playMove(x, y)

        refreshBoardState()

        if (success) {
            _gameSounds.playMove()
            _boardView.onMovePlayed(currentProblem!!.game.lastMove)

            // Example: a correct move with answers hidden locks the board, and 300 ms later
            // playPendingMove plays the reply and unlocks it.
            if (!_boardView.showAnswers && currentProblem!!.isOnTrack) {
                lockBoard()
                delayHandler.postDelayedPlay(300)
            }
        }
    }

    protected open fun loadInitialProblem() {
        openProblemAt(lastProblemIndex)
    }

    protected open fun goToNextProblem() {
        stepProblem(next = true)
    }

    /**
     * Passing -1 as the number makes loadProblem step with next() or previous().
     */
    protected fun stepProblem(next: Boolean) {
        loadProblem(next, -1)
    }

    /**
     * A number of zero or more makes loadProblem jump straight to problemAt(number), so next is
     * ignored.
     */
    protected fun openProblemAt(number: Int) {
        loadProblem(false, number)
    }

    /**
     * Leaving a problem still at lives -2 sets it to -1 and notifies onBoardStateChanged(true).
     * Because updateControls treats any value above -2 as finished and values up to 0 as failed,
     * this marks an unfinished problem as failed before the switch.
     */
    protected open fun loadProblem(next: Boolean, number: Int) {
        if (currentProblem != null) {
            if (currentProblem!!.lives == -2) {
                currentProblem!!.lives = -1
                onBoardStateChanged(true)
            }
        }

        try {
            if (number < 0) {
                val p: Problem = if (next) problemSet!!.next() else problemSet!!.previous()
                setCurrentProblem(p as ProblemSolver)
            } else {
                setCurrentProblem(problemSet!!.problemAt(number))
            }
        } catch (e: Exception) {
            Toast.makeText(this, R.string.err_internal, Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }

        lastProblemIndex = problemSet!!.currentProblemNumber

        if (isAdsEnabled) {
            // Called after every load, so interstitials are offered between problems.
            adsHelper.showInterstitialIfReady()
        }
    }

    protected open fun restartProblem() {
        currentProblem!!.reset()
    }

    protected open fun saveProgress() {
        // Progress is reported only with an open set, a non-negative position and a listener;
        // packName must be set on that path.
        if (problemSet != null && problemSet!!.currentProblemNumber >= 0) {
            if (appListener != null) {
                appListener!!.requestUpdateLastProblem(packName!!, problemSet!!.currentProblemNumber)
            }
        }
    }

    private fun setCurrentProblem(problem: ProblemSolver?) {
        // A closed set or a null problem leaves the current display untouched.
        if (problemSet == null || problem == null) return

        currentProblem = problem
        showProblem(false)
    }

    private fun showProblem(starting: Boolean) {
        // Cleared so the next solved state of this problem is reported again.
        solvedReported = false
        val p = currentProblem

        // "random" draws a fresh boolean on every showing, so the same problem can switch colours;
        // e.g. "random" with nextBoolean true gives white to play and reversed board colours.
        val isWhitePlaying = _tsumegoColor == "white" || (_tsumegoColor == "random" && BaseActivity._random.nextBoolean())

        val playerName = getString(if (isWhitePlaying) R.string.white_to_play else R.string.black_to_play)
        _boardView.setReverseColors(isWhitePlaying)
        _boardView.showGame(p!!.game, true)

        subtitleText = getString(R.string.tsumego_player_to_play, playerName)
        problemNumberText = getString(R.string.tsumego_problem_number, problemNumberString)

        updateTitle()

        supportActionBar!!.subtitle = subtitleText
        panelComment.visibility = if (isTsumegoMode) View.VISIBLE else View.GONE

        // When redisplaying after recreation, starting is true, so onBoardStateChanged receives
        // false.
        updateControls(!starting)
        updateNavButtons()

        // The bookmark state is looked up only for packs; the check runs asynchronously and may
        // finish after the user has moved on.
        if (packName == null || problemSet == null) return

        if (commonBinder.packs != null) {
            val pack = commonBinder.packs!!.findBySku(packName!!)
            if (pack != null) {
                checkBookmark(pack.productId, problemSet!!.currentProblemNumber)
            }
        }
    }

    private fun checkBookmark(packId: Int, problemIndex: Int) {
        BookmarkCheckTask(packId, problemIndex).execute()
    }

    private fun toggleBookmark() {
        val pack = commonBinder.packs!!.findBySku(packName!!)
        // The task asks for the opposite of the cached bookmarked flag; the flag changes only
        // after the database reports success.
        BookmarkToggleTask(pack!!.productId, problemSet!!.currentProblemNumber, !bookmarked).execute()
    }

    protected open fun onBoardStateChanged(showAnswer: Boolean) {

    }

    protected open fun updateTitle() {
        title = problemNumberText
    }

    protected fun refreshBoardState() {
        updateControls(true)
    }

    /**
     * lives above -2 means the outcome is known: 0 or less shows the red cross and the failed
     * subtitle, more than 0 shows the check mark and the solved subtitle. -2 shows the theme's
     * question-mark icon and the to-play subtitle. A solved status is sent to the listener once,
     * never in challenge mode, and only with a pack name.
     */
    protected open fun updateControls(showAnswer: Boolean) {
        if (problemSet == null || currentProblem == null) return

        val actionBar = supportActionBar
        val lives = currentProblem!!.lives

        if (lives > -2) {
            onBoardStateChanged(showAnswer)

            if (lives <= 0) {
                setHomeAsUpIcon(R.drawable.ic_red_cross)
                actionBar?.subtitle = getString(R.string.tsumego_failed)
            } else {
                setHomeAsUpIcon(R.drawable.ic_green_check_mark)
                actionBar?.subtitle = getString(R.string.tsumego_solved)

                if (!solvedReported) {
                    var problemIndex = problemSet!!.currentProblemNumber

                    // Daily problem.
                    if (appListener != null && !isChallengeMode) {
                        if (packName != null && packName!!.startsWith("daily_")) {
                            problemIndex = problemSet!!.currentProblemNumber
                        }

                        if (packName != null) {
                            appListener!!.onProblemStatusChanged(packName!!, problemIndex, true)
                        }
                    }

                    solvedReported = true
                }
            }
        } else {
            val typedValue = TypedValue()
            theme.resolveAttribute(R.attr.appIcon_questionMark, typedValue, true)
            setHomeAsUpIcon(typedValue.resourceId)
            actionBar?.subtitle = subtitleText
        }

        // The current node has a parent once at least one move has been played from the root;
        // restart also needs canRestartProblem.
        val hasMoves = currentProblem!!.game.currentNode.parent != null
        setButtonEnabled(R.id.btn_restart, hasMoves && canRestartProblem())
        setButtonEnabled(R.id.btn_undo, hasMoves)
        updateBookmarkMenuItem()

        // The comment panel shows the text attached to the game node just reached.
        txtComment.text = currentProblem!!.game.currentNode.comment
        _boardView.invalidate()
    }

    private fun updateBookmarkMenuItem() {
        val optionsMenu = optionsMenu ?: return

        val item = optionsMenu.findItem(R.id.menu_toggle_bookmark)
        if (item != null) {
            item.setTitle(if (bookmarked) R.string.menu_remove_bookmark else R.string.menu_add_bookmark)
        }
    }

    /**
     * Chooses the menu, hides hint, previous and undo, keeps undo off after unlocking, and stops
     * solved reports.
     */
    protected abstract val isChallengeMode: Boolean


    /**
     * Only message 1 is handled; it is posted by onPress through postDelayedPlay and runs on the
     * main thread.
     */
    private inner class DelayHandler : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == 1) {
                playPendingMove()
            }
        }

        fun postDelayedPlay(delay: Long) {
            sendMessageDelayed(obtainMessage(1), delay)
        }
    }

    private fun playPendingMove() {
        // Lets the problem choose and play the reply. The board is unlocked and refreshed even
        // when no move is found, so it never stays locked.
        val randomMove = currentProblem!!.pickRandomMove()

        if (randomMove != null) {
            // The reply's coordinates are converted to Int for the sound call.
            playStoneSound(randomMove.x.toInt(), randomMove.y.toInt())
            _boardView.onMovePlayed(currentProblem!!.game.lastMove)
        } else {
            val TAG = GameActivity::class.java.simpleName
            Log.w(TAG, "No valid moves found.")
        }

        unlockBoard()
        refreshBoardState()
    }

    /** Locks the board and disables the navigation buttons until the reply has been played. */
    protected fun lockBoard() {
        _boardView.lock()

        // Previous is disabled only when a previous problem exists. Undo, next and restart are
        // always disabled while locked.
        if (problemSet != null) {
            if (problemSet!!.hasPrevious()) {
                setButtonEnabled(R.id.btn_nav_previous, false)
            }
        }

        setButtonEnabled(R.id.btn_undo, false)
        setButtonEnabled(R.id.btn_nav_next, false)
        setButtonEnabled(R.id.btn_restart, false)
    }

    /** Unlocks the board and enables the buttons again. */
    protected fun unlockBoard() {
        _boardView.unlock()

        // Undo stays off in challenge mode; previous and next are reset from the set.
        if (!isChallengeMode) {
            setButtonEnabled(R.id.btn_undo, true)
        }

        updateNavButtons()
    }

    private fun updateNavButtons() {
        if (problemSet == null || currentProblem == null) return

        setButtonEnabled(R.id.btn_nav_previous, problemSet!!.hasPrevious())
        setButtonEnabled(R.id.btn_nav_next, problemSet!!.hasNext())
    }

    /**
     * Fixed to false, so every ad call in this class is skipped.
     */
    protected val isAdsEnabled: Boolean
        get() = false

    /**
     * findViewById may return null for ids missing from the layout; then nothing changes.
     */
    protected fun setButtonEnabled(id: Int, enabled: Boolean) {
        val button = findViewById<View>(id)
        button?.isEnabled = enabled
    }

    protected fun setViewVisible(id: Int, visible: Boolean) {
        val view = findViewById<View>(id)
        view?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Subclasses can return false to keep restart disabled even after moves.
     */
    protected open fun canRestartProblem(): Boolean {
        return true
    }

    private fun showReportDialog() {
        val context = this
        val inflater = LayoutInflater.from(context)
        val dialogView = inflater.inflate(R.layout.dialog_send_report, null)
        val textContent = dialogView.findViewById(R.id.edt_content) as EditText

        AlertDialog.Builder(context)
                .setTitle(R.string.report_dialog_title)
                .setView(dialogView)
                .setPositiveButton(R.string.report_dialog_send) { dialog, which ->
                    val problemNumber = currentProblem!!.problemNumber
                    // The sku is looked up again through the pack list, so an unknown pack throws
                    // here.
                    val packSku = commonBinder.packs!!.findBySku(currentProblem!!.packSku)!!.sku
                    val message = textContent.text.toString()

                    if (!reportRunning) {
                        ReportTask(applicationContext, packSku, problemNumber, message).execute()
                    } else {
                        val TAG = GameActivity::class.java.simpleName
                        Log.v(TAG, "report already running")
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }

    /**
     * The constructor runs on the main thread when Send is pressed, so reportRunning is raised
     * before any background work starts.
     */
    private inner class ReportTask(context: Context, private val sku: String, private val problemNumber: Int, private val message: String) : AsyncTask<Void, Void, Boolean>() {
        private val appContext: Context = context.applicationContext
        private val prefs: SharedPreferences

        init {
            prefs = PreferenceManager.getDefaultSharedPreferences(context)
            reportRunning = true
        }

        override fun doInBackground(vararg params: Void): Boolean? {
            return sendReport()
        }


        override fun onPostExecute(result: Boolean?) {
            onReportSent(result)
        }

        /**
         * A problem that is already recorded returns true with no network call. Otherwise the
         * report is posted as plain text to a URL like "<base>?sku=abc&num=12&appver=34", built
         * with Locale.US so the numbers use ASCII digits.
         */
        private fun sendReport(): Boolean {
            // Is problem already reported?
            if (isReported(sku, problemNumber)) {
                return true
            }

            val appVersion = AppUtils.getVersionCode(appContext)
            val client = OkHttpClient()
            val reportUrlBase = appContext.getString(R.string.problem_report_url)
            val urlParams = String.format(Locale.US, "sku=%s&num=%d&appver=%d", sku, problemNumber, appVersion)
            val url = "$reportUrlBase?$urlParams"

            try {
                val body = message.toRequestBody("text/plain; charset=utf-8".toMediaTypeOrNull())
                val request = Request.Builder().url(url).post(body).build()
                // This call blocks, which is allowed here because sendReport runs in
                // doInBackground.
                val response = client.newCall(request).execute()
                // Only the status is read, so the body is released at once.
                response.close()

                // The status code stays readable after close, since only the body is released.
                if (!response.isSuccessful) {
                    val TAG = ReportTask::class.java.simpleName
                    Log.e(TAG, "Server error: " + response.code)
                    return false
                }

                return true
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }

        }

        private fun onReportSent(success: Boolean?) {
            // The flag is cleared before the null check, so a throw below still allows a later
            // report.
            reportRunning = false

            if (success == null) {
                throw NullPointerException()
            }

            if (success) {
                markReported(sku, problemNumber)
                Toast.makeText(appContext, R.string.report_thanks_message, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(appContext, R.string.report_error_message, Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * The preference holds entries "sku#number" joined by commas; e.g. "p1#3,p2#10" with sku
         * p2 and number 10 gives true. Numbers are compared as strings.
         */
        private fun isReported(sku: String, problemNumber: Int): Boolean {
            val problemNumber = problemNumber.toString() + ""
            val reported = prefs.getString("rp_problems_reported", "")!!
            // dropLastWhile removes trailing empty pieces, and the loop skips any empty ones in
            // between.
            val entries = reported.split(',').dropLastWhile { it.isEmpty() }.toTypedArray()

            for (entry in entries) {
                if (entry.isEmpty()) {
                    continue
                }

                val parts = entry.split('#').dropLastWhile { it.isEmpty() }.toTypedArray()

                if (sku == parts[0] && problemNumber == parts[1]) {
                    return true
                }
            }

            return false
        }

        private fun markReported(sku: String, problemNumber: Int) {
            if (!isReported(sku, problemNumber)) {
                val reported = prefs.getString("rp_problems_reported", "")!!
                // The comma is added only when the list is not empty, e.g. "" becomes "p1#3" and
                // then "p1#3,p2#10".
                val newSetting = (reported
                        + (if (reported.length > 0) "," else "") + sku + "#" + problemNumber)
                prefs.edit().putString("rp_problems_reported", newSetting).apply()
            }
        }
    }

    /**
     * Queries the bookmark off the main thread; the result is applied only if the same pack and
     * problem are still shown.
     */
    private inner class BookmarkCheckTask(private val packId: Int, private val problemIndex: Int) : AsyncTask<Void, Void, Boolean>() {

        override fun doInBackground(vararg params: Void): Boolean? {
            return queryBookmark()
        }

        override fun onPostExecute(result: Boolean?) {
            onBookmarkChecked(result)
        }

        private fun queryBookmark(): Boolean? {
            return commonBinder.bookmarksDatabase!!.isBookmarked(packId, problemIndex)
        }

        private fun onBookmarkChecked(bookmarked: Boolean?) {
            val currentPack = commonBinder.packs!!.findBySku(packName!!)

            if (currentPack == null || problemSet == null) {
                return
            }

            // Check if bookmark is still valid.
            if (packId == currentPack.productId && problemIndex == problemSet!!.currentProblemNumber) {
                this@GameActivity.bookmarked = bookmarked!!
                updateBookmarkMenuItem()
            }
        }
    }

    /**
     * Adds or removes one bookmark in the background. A SQLiteException becomes false, which
     * changes nothing and shows no toast.
     */
    private inner class BookmarkToggleTask(private val packId: Int, private val problemIndex: Int, private val add: Boolean) : AsyncTask<Void, Void, Boolean>() {

        override fun doInBackground(vararg params: Void): Boolean? {
            return updateBookmark()
        }

        override fun onPostExecute(result: Boolean?) {
            onBookmarkUpdated(result)
        }

        private fun updateBookmark(): Boolean? {
            try {
                if (add) {
                    val newBookmark = Bookmark()
                    newBookmark.sku = packId
                    newBookmark.problemNumber = problemIndex
                    return commonBinder.bookmarksDatabase!!.addBookmark(newBookmark)
                } else {
                    return commonBinder.bookmarksDatabase!!.removeBookmark(packId, problemIndex)
                }
            } catch (e: SQLiteException) {
                e.printStackTrace()
                return false
            }

        }

        private fun onBookmarkUpdated(success: Boolean?) {
            if (success == null) {
                throw NullPointerException()
            }

            if (success) {
                // On success the cached flag follows the requested change, and the menu title and
                // toast match it.
                bookmarked = add
                val messageId = if (add) R.string.bookmark_added_message else R.string.bookmark_removed_message
                Toast.makeText(this@GameActivity, messageId, Toast.LENGTH_SHORT).show()
                updateBookmarkMenuItem()
            }
        }
    }

    companion object {
        /**
         * Kept in the companion object, so it is shared by all GameActivity instances and outlives
         * recreation; only this class can assign it.
         */
        var currentProblem: ProblemSolver? = null
            private set
    }
}
