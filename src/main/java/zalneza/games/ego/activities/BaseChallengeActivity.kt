/*
 * Lists tsumego packs for timed challenges and starts a challenge on the chosen pack. The list
 * holds the built-in packs from the packs manager and, in the full version, the subfolders of a
 * user-chosen document tree; each row shows the best score and solved ratio read from
 * ChallengeScoresDB. The two spinners and the monocolor checkbox drive a live score multiplier
 * preview, and a row tap saves the spinner positions and launches ChallengeBoardActivity for a
 * result. When that activity returns, onActivityResult shows a results dialog and runs
 * UpdateDbTask, whose onPostExecute rebuilds the list so new scores appear. Built-in packs come
 * first in _packs, and _folderPackagesOffset marks where folder packs begin.
 */
package zalneza.games.ego.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.provider.DocumentFile
import android.support.v7.app.AlertDialog
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import java.io.File
import java.io.IOException
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.HashMap

import zalneza.games.ego.BaseApp
import zalneza.games.ego.R
import zalneza.games.ego.data.TsumegoPacksManager

import net.zalneza.commonlib.ErrorLogger
import net.zalneza.gogame.android.ChallengeResults
import net.zalneza.gogame.android.ChallengeScoresDB
import net.zalneza.gogame.android.activities.BaseActivity2
import net.zalneza.gogame.android.activities.ChallengeBoardActivity

class BaseChallengeActivity : BaseActivity2(), AdapterView.OnItemClickListener {

    private lateinit var _db: ChallengeScoresDB
    private lateinit var _listView: ListView
    private lateinit var _spnTsumegoCount: Spinner
    private lateinit var _spnTsumegoTime: Spinner
    private lateinit var _txtMultiplier: TextView
    protected lateinit var chkMonocolor: CheckBox
    /**
     * Two-decimal format shared by the live preview and the results dialog, e.g. 1.5 becomes
     * "1.50".
     */
    private val _multiplierFormatter = DecimalFormat("#0.00")

    /**
     * Root of the user packs tree; it stays null unless the full version has a stored URI, and
     * onItemClick dereferences it only for rows at or after _folderPackagesOffset.
     */
    private var _externalFolder: DocumentFile? = null
    /**
     * Number of built-in packs: list positions below it are built-in packs, positions from it
     * onward are folder packs.
     */
    private var _folderPackagesOffset: Int = 0
    private lateinit var _packs: MutableList<TsumegoPacksManager.Pack>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_challenge)

        _db = ChallengeScoresDB.getInstance(this)

        _listView = findViewById(android.R.id.list) as ListView
        _spnTsumegoCount = findViewById(R.id.sp_tsumego_count) as Spinner
        _spnTsumegoTime = findViewById(R.id.sp_tsumego_time) as Spinner
        _txtMultiplier = findViewById(R.id.txt_multiplier) as TextView
        chkMonocolor = findViewById(R.id.chk_challenge_monocolor) as CheckBox

        // Restore settings
        val prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE)
        // The stored values are spinner positions, not counts or minutes; the defaults 1 and 4 are
        // positions too.
        _spnTsumegoCount.setSelection(prefs.getInt("challenge_tsumego_count", 1))
        _spnTsumegoTime.setSelection(prefs.getInt("challenge_tsumego_time", 4))
        // The listeners are attached only below, so the label is computed here to match the
        // restored settings.
        updateMultiplier()

        _listView.onItemClickListener = this
        _spnTsumegoCount.onItemSelectedListener = _itemSelectedListener
        _spnTsumegoTime.onItemSelectedListener = _itemSelectedListener
        chkMonocolor.setOnCheckedChangeListener(_checkedChangeListener)

        _packs = BaseApp.tsumegoPacksManager.getAllPacks()
        // Captured before any folder packs are appended, so it equals the built-in pack count.
        _folderPackagesOffset = _packs.size

        // When we have a full version, also load packages from user-defined folder
        if (BaseApp.instance().isFull) {
            try {
                BaseApp.dataManager.userPacksStorageUri?.let {
                    val uri = Uri.parse(it)
                    _externalFolder = DocumentFile.fromTreeUri(this, uri)
                    val pm = BaseApp.tsumegoPacksManager
                    // Only subfolders with at least one problem become rows; on IOException the
                    // error is logged and the built-in list is still shown.
                    pm.getSubfoldersAsPackList(_externalFolder!!).forEach {
                        if (it.packInfo!!.problemCount > 0) _packs.add(it)
                    }
                }

            } catch (e: IOException) {
                e.printStackTrace()
                ErrorLogger.logException(e)
            }
        }

        // Fill the list view
        refreshListView()

        // Show Help dialog when called for the 1st time
        if (prefs.getBoolean("first_challenge", true)) {
            // The flag is cleared before the dialog opens, so the help appears once even if the
            // activity is closed while it is showing.
            prefs.edit().putBoolean("first_challenge", false).apply()
            showHelp()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.activity_challenge, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_help -> {
                showHelp()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // With no result intent there is nothing to show or store, so neither the dialog nor the
        // database update happens.
        if (intent == null) return

        val result: ChallengeResults? = intent.getParcelableExtra("CHALLENGE_RESULTS")
        // A missing extra yields -1, which UpdateDbTask treats as "no pack" and skips.
        val packId: Long = intent.getLongExtra("CHALLENGE_PKGID", -1)

        // Display a dialog with results
        if (result != null) {
            val decFormatter = DecimalFormat("#0.##")

            val score: Int = result.score()
            val multipliers: DoubleArray = result.multipliers()
            val scoreLevels: IntArray = result.solvedCounts()
            // Sums the first three solved counts, the ones shown in the dialog's 1-try, 2-tries
            // and 3-tries rows.
            val numCorrect = scoreLevels[0] + scoreLevels[1] + scoreLevels[2]
            val tsumegosTotal = result.tsumegoCount()
            val avgTime = result.averageTime()

            // Update database
            UpdateDbTask().execute(packId, score, tsumegosTotal, numCorrect)

            // Calculate percents
            val scorePercents = IntArray(scoreLevels.size)
            for (i in scorePercents.indices) {
                // Each level is rounded on its own, so the three figures need not add up to 100;
                // e.g. 7 of 20 gives 35. A total of zero gives NaN, which Math.round turns into 0.
                scorePercents[i] = Math.round(scoreLevels[i].toDouble() / tsumegosTotal * 100.0).toInt()
            }

            // Create a Results dialog
            val dialog = AlertDialog.Builder(this)
                    .setTitle(R.string.challenge_results_title)
                    .setView(R.layout.dialog_challenge_results)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            // Update dialog's content
            dialog.findViewById<TextView>(R.id.challenge_results_solved)!!.text = numCorrect.toString() + " / " + tsumegosTotal
            dialog.findViewById<TextView>(R.id.challenge_results_streak)!!.text = result.streak().toString()
            dialog.findViewById<TextView>(R.id.challenge_results_streak_score)!!.text = "+" + result.streakScore()
            // Average seconds as m:ss, e.g. 75 becomes "1:15".
            dialog.findViewById<TextView>(R.id.challenge_results_avgtime)!!.text = String.format("%d:%02d", avgTime / 60, avgTime % 60)
            dialog.findViewById<TextView>(R.id.challenge_results_avgtime_score)!!.text = ""
            dialog.findViewById<TextView>(R.id.challenge_results_score)!!.text = score.toString()
            dialog.findViewById<TextView>(R.id.challenge_results_multiplier)!!.text = "x" + _multiplierFormatter.format(result.multiplier())
            dialog.findViewById<TextView>(R.id.challenge_results_mul1try)!!.text = "x" + decFormatter.format(multipliers[0])
            dialog.findViewById<TextView>(R.id.challenge_results_mul2tries)!!.text = "x" + decFormatter.format(multipliers[1])
            dialog.findViewById<TextView>(R.id.challenge_results_mul3tries)!!.text = "x" + decFormatter.format(multipliers[2])
            dialog.findViewById<TextView>(R.id.challenge_results_1try_score)!!.text = scoreLevels[0].toString()
            dialog.findViewById<TextView>(R.id.challenge_results_2tries_score)!!.text = scoreLevels[1].toString()
            dialog.findViewById<TextView>(R.id.challenge_results_3tries_score)!!.text = scoreLevels[2].toString()
            dialog.findViewById<TextView>(R.id.challenge_results_1try_pct)!!.text = scorePercents[0].toString() + " %"
            dialog.findViewById<TextView>(R.id.challenge_results_2tries_pct)!!.text = scorePercents[1].toString() + " %"
            dialog.findViewById<TextView>(R.id.challenge_results_3tries_pct)!!.text = scorePercents[2].toString() + " %"
        }
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Rows are the maps built in refreshListView, whose "item" key holds the Pack.
        val map = _listView.getItemAtPosition(position) as HashMap<*, *>
        val pack = map["item"] as TsumegoPacksManager.Pack

        val timeText = _spnTsumegoTime.selectedItem as String

        val countText = _spnTsumegoCount.selectedItem as String
        val tsumegoCount = Integer.parseInt(countText)
        val colonPosition = timeText.indexOf(':')
        // The time label must contain ':' and the part before it is read as minutes, e.g. "5:00"
        // gives 5.
        val timeMinutes = Integer.parseInt(timeText.substring(0, colonPosition))

        val prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE)
        // Saves positions so the next onCreate restores this choice.
        prefs.edit()
                .putInt("challenge_tsumego_count", _spnTsumegoCount.selectedItemPosition)
                .putInt("challenge_tsumego_time", _spnTsumegoTime.selectedItemPosition)
                .apply()

        val intent = Intent(this, ChallengeBoardActivity::class.java)
        intent.putExtra("TSUMEGO_COUNT", tsumegoCount)
        intent.putExtra("TSUMEGO_TIME", timeMinutes)
        intent.putExtra("MONOCOLOR", chkMonocolor.isChecked)

        // Built-in packs are passed as a file URI under the private "problems" directory plus
        // their pack id; folder packs as the tree URI plus the subfolder name.
        if (position < _folderPackagesOffset) {
            val privateStorage: File = getDir("problems", Context.MODE_PRIVATE)
            intent.data = Uri.fromFile(File(privateStorage, pack.path!!))
            intent.putExtra("net.lrstudio.android.go.BTBA_C", pack.packInfo!!.packId)
        } else {
            intent.data = _externalFolder!!.uri
            intent.putExtra("net.zalneza.android.go.BTBA_G", pack.folderFile!!.name)
        }

        @Suppress("DEPRECATION")
        startActivityForResult(intent, 0)
    }

    private fun refreshListView() {
        // Stays null if the read fails, and every row then shows "?" for score and solved.
        var scoresByPack: HashMap<Long, ChallengeScoresDB.ScoreEntry>? = null

        try {
            scoresByPack = _db.scoresByPack
        } catch (e: Exception) {
            Toast.makeText(this@BaseChallengeActivity, R.string.err_internal, Toast.LENGTH_SHORT).show()
            ErrorLogger.logException(e)
            e.printStackTrace()
        }

        // The from keys and to view ids pair by index, so "score" fills lv_description_2.
        val from = arrayOf("title", "description", "level", "score", "solved")
        val to = intArrayOf(R.id.lv_title, R.id.lv_description, R.id.lv_level, R.id.lv_description_2, R.id.lv_challenge_solved)

        val data = ArrayList<HashMap<String, Any>>()

        for (pack in _packs) {
            val packInfo = pack.packInfo!!
            val levelNumber = packInfo.level!!.number()
            val map = HashMap<String, Any>()
            map["title"] = pack.getTitle(this)
            map["description"] = getString(R.string.problems_count, packInfo.problemCount)
            map["item"] = pack
            // A level number of zero or below leaves the level label empty.
            map["level"] = if (levelNumber > 0) getString(R.string.level_abbr, levelNumber) else ""

            var entry: ChallengeScoresDB.ScoreEntry? = null
            if (scoresByPack != null) {
                entry = scoresByPack[packInfo.packId]
            }

            // Fill score data
            map["score"] = String.format("%s : %s", getString(R.string.challenge_best_score),
                    if (entry != null) entry.bestScore.toString() else "?")

            // Fill solved data
            var solved = getString(R.string.challenge_solved) + " "
            if (entry != null) {
                if (entry.problemCount > 0) {
                    // E.g. 7 solved of 9 gives 77.8, rounded to 78, shown as "7 / 9 (78%)"; the
                    // zero-count branch avoids dividing by zero.
                    val solvedPercent = Math.round(entry.solvedCount.toDouble() / entry.problemCount * 100.0).toInt()
                    solved += String.format("%d / %d (%s%%)", entry.solvedCount, entry.problemCount, solvedPercent.toString())
                } else {
                    solved += "0 / 0"
                }
            } else {
                solved += "?"
            }
            map["solved"] = solved

            data.add(map)
        }

        // A fresh adapter each call replaces the whole list, which is how UpdateDbTask shows the
        // new scores.
        val adapter = SimpleAdapter(this, data, R.layout.row_list_challenge, from, to)
        _listView.adapter = adapter
    }

    private fun showHelp() {
        AlertDialog.Builder(this)
                .setTitle(R.string.challenge_activity)
                .setMessage(R.string.challenge_help)
                .setPositiveButton(android.R.string.ok, null).show()
    }

    private fun updateMultiplier() {
        val timeText = _spnTsumegoTime.selectedItem as String
        val colonPos = timeText.indexOf(':')
        val numMinutes = Integer.parseInt(timeText.substring(0, colonPos))
        val countText = _spnTsumegoCount.selectedItem as String
        val numTsumegos = Integer.parseInt(countText)
        // The time is converted to seconds before being passed, together with the monocolor flag.
        val multiplier = ChallengeResults.calculateMultiplier(numTsumegos, numMinutes * 60, chkMonocolor.isChecked)
        _txtMultiplier.text = "x" + _multiplierFormatter.format(multiplier)
    }

    /**
     * Property initializers run at construction, before onCreate, so this and the checkbox
     * listener are already set when attached.
     */
    private val _itemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View, position: Int, id: Long) {
            updateMultiplier()
        }

        override fun onNothingSelected(parentView: AdapterView<*>) {
        }
    }

    private val _checkedChangeListener = object : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
            updateMultiplier()
        }
    }

    private inner class UpdateDbTask : AsyncTask<Any, Void, Boolean>() {

        /**
         * Parameters arrive in the order given in onActivityResult.
         */
        override fun doInBackground(vararg params: Any?): Boolean {
            val packId = params[0] as Long
            val score = params[1] as Int
            val total = params[2] as Int
            val solved = params[3] as Int

            // Pack ids 0 and -1 skip the update and return false, as does an exception, so both
            // end in the error toast.
            if (packId != 0L && packId != -1L)
                try {
                    return _db.update(packId, score, total, solved)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            return false
        }

        override fun onPostExecute(result: Boolean) {
            // Runs on the UI thread, so the toast and the list refresh are safe here; the list is
            // rebuilt whether or not the update worked.
            if (!result) {
                Toast.makeText(this@BaseChallengeActivity, R.string.err_score_update, Toast.LENGTH_SHORT).show()
            }
            refreshListView()
        }
    }
}
