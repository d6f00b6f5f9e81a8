/*
 * Opens a game database named by the intent's data URI and hosts its search, results,
 * pattern-search and management screens in one of three layouts: a tabbed ViewPager, a large
 * layout with search and results side by side, or a small layout where searches open other
 * activities. A content URI is first copied into the cache and the session is forced read-only, so
 * all later steps work on the File in _dbFile. The action-bar subtitle shows the game count from a
 * background RowCountTask until the first search results arrive. After that, _strResultsCount
 * blocks any further count updates. Game-change events on the main thread start a fresh count.
 */
package zalneza.games.ego.activities

import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.provider.DocumentFile
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.View
import android.widget.Toast

import java.io.File

import zalneza.games.ego.R
import zalneza.games.ego.data.GameDB
import zalneza.games.ego.events.DatabaseGamesChangedEvent
import zalneza.games.ego.fragments.DatabaseResultsFragment
import zalneza.games.ego.fragments.DatabaseSearchFragment
import zalneza.games.ego.fragments.ManageDatabaseFragment
import zalneza.games.ego.fragments.PatternSearchFragment

import net.zalneza.gogame.android.Files
import net.zalneza.gogame.android.activities.BaseActivity2

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DatabaseActivity : BaseActivity2(), DatabaseResultsFragment.Listener, DatabaseSearchFragment.Listener {
    companion object {
        const val INTENT_DBNAME = "zalneza.games.ego.DBNAME"
        const val INTENT_READONLY = "zalneza.games.ego.READONLY"
        private val TAG = DatabaseActivity::class.java.simpleName
    }

    /**
     * True only in the large layout for a writable database; showManageFragment refuses to run
     * otherwise.
     */
    private var _allowShowManageFragment = false
    /**
     * Kept so onNewResults can cancel a pending count before that count replaces the results
     * subtitle.
     */
    private var _lastRowCountTask: RowCountTask? = null
    /**
     * Once onNewResults sets this, it stays non-null, so neither updateRowCount nor a finishing
     * RowCountTask touches the subtitle again.
     */
    private var _strResultsCount: String? = null
    /**
     * Set only when there is no ViewPager and the search container exists; it makes searches run
     * in place instead of in new activities.
     */
    private var _isLargeLayout = false
    private var _viewPager: ViewPager? = null
    /**
     * Starts from the intent extra but is forced true for content URIs; when set, the pager shows
     * a single tab and management is not allowed.
     */
    private var _readonly = false
    private var _dbFile: File? = null

    fun hasFullFeatures() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_database)
        _readonly = intent.getBooleanExtra(INTENT_READONLY, false)
        val name = intent.getStringExtra(INTENT_DBNAME)

        // The database location comes only from the data URI; the name extra affects only the
        // title.
        val uri = this.intent.data
        if (uri == null) {
            Toast.makeText(this, R.string.err_internal, Toast.LENGTH_SHORT).show()
            finish()
            return
        } else if (uri.scheme == "content") {
            // A document from the SD-card tab has no file path: a private copy is opened, read-only
            try {
                val doc = DocumentFile.fromSingleUri(this, uri)!!
                // The copy goes under cacheDir/ext_db with the document's display name; mkdirs
                // creates that folder on first use.
                _dbFile = File(File(cacheDir, "ext_db").apply { mkdirs() }, doc.name!!)
                Files.copy(this, doc, _dbFile!!)
                _readonly = true
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this, R.string.err_internal, Toast.LENGTH_SHORT).show()
                finish()
                return
            }
        } else {
            _dbFile = File(uri.path)
        }

        // A missing or empty name extra falls back to the database file's name.
        title = if (name != null && !name.isEmpty()) name else _dbFile!!.name
        // Runs before the layout is built; the subtitle changes later, when the background count
        // finishes.
        updateRowCount()

        // Only the tabbed layout has R.id.pager, and its tabs come from DbPagerAdapter.
        _viewPager = findViewById(R.id.pager) as ViewPager?
        if (_viewPager != null) {
            val fm = supportFragmentManager
            val dbPagerAdapter = DbPagerAdapter(fm)
            _viewPager!!.adapter = dbPagerAdapter
            _viewPager!!.setPageMarginDrawable(R.drawable.grey_border_inset_lr)
            _viewPager!!.pageMargin = resources.getDimensionPixelSize(R.dimen.page_margin_width)

            val tl = findViewById(R.id.tab_layout) as TabLayout
            tl.setupWithViewPager(_viewPager)

        } else {
            _isLargeLayout = (findViewById<View>(R.id.fragment_container_search) != null)
            _allowShowManageFragment = (!_readonly && _isLargeLayout)

            val fm = supportFragmentManager
            if (_isLargeLayout) {
                // After recreation the fragment manager restores these fragments, so they are
                // added only the first time.
                if (fm.findFragmentById(R.id.fragment_container_search) == null) {
                    fm.beginTransaction()
                        .add(R.id.fragment_container_search, DatabaseSearchFragment.newInstance(_readonly, _allowShowManageFragment))
                        .add(R.id.fragment_container_results, DatabaseResultsFragment.newInstance())
                        .commit()
                }
            }
        }
    }

    /**
     * Any change to the database's games starts a new count, unless search results already own the
     * subtitle.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(event: DatabaseGamesChangedEvent) {
        updateRowCount()
    }

    /**
     * Counts games off the main thread. params[0] must be the database File; it returns -1 when
     * opening or counting fails, and the database is closed in either case.
     */
    private inner class RowCountTask : AsyncTask<Any, Int, Int>() {
        override fun doInBackground(vararg params: Any): Int? {
            val dbFile = params[0] as File
            var db: GameDB? = null
            var count = -1
            try {
                db = GameDB.openFromFile(dbFile)
                count = db!!.getCount()
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
            finally {
                db?.close()
            }
            return count
        }

        override fun onPostExecute(numGames: Int?) {
            // If search results arrived while the count was running, they keep the subtitle.
            if (_strResultsCount == null) {
                supportActionBar!!.subtitle = getString(R.string.db_num_games, numGames)
            }
        }
    }

    private fun updateRowCount() {
        if (_strResultsCount == null) {
            // Each call starts a new task, and only the newest one is kept for cancellation.
            _lastRowCountTask = RowCountTask()
            _lastRowCountTask!!.execute(_dbFile)
        }
    }

    override fun onRequestSearch(query: DatabaseResultsActivity.QueryInfo) {

        // The query carries the path so the results screen can open the same database file.
        query.dbPath = _dbFile!!.absolutePath

        if (_isLargeLayout) {
            val fragResults = supportFragmentManager.findFragmentById(R.id.fragment_container_results) as DatabaseResultsFragment
            fragResults.executeQuery(query)
        } else {
            val intent = Intent(this, DatabaseResultsActivity::class.java)
            intent.putExtra(DatabaseResultsActivity.INTENT_QUERY_DATA, query)
            startActivity(intent)
        }
    }

    override fun onRequestStartPatternSearch() {
        if (_isLargeLayout) {
            val dbPath = _dbFile!!.absolutePath
            val fragPatternSearch = PatternSearchFragment.newInstance(dbPath)
            supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out, R.anim.fragment_fade_in, R.anim.fragment_fade_out)
                .replace(R.id.fragment_container_search, fragPatternSearch)
                .addToBackStack(null)
                .commit()
        } else {
            val intent = Intent(this, PatternSearchActivity::class.java)
            // The pattern-search activity gets the database as a file URI, the same form that
            // onCreate reads.
            intent.data = Uri.fromFile(_dbFile)
            startActivity(intent)
        }
    }

    override fun onRequestManageDatabase() {
        showManageFragment()
    }

    /**
     * cancel(false) lets a running count finish but stops its onPostExecute, so the count cannot
     * overwrite this subtitle; e.g. startIndex 1 and count 50 are formatted through
     * search_results_subtitle.
     */
    override fun onNewResults(startIndex: Int, count: Int) {
        if (_lastRowCountTask != null) {
            _lastRowCountTask!!.cancel(false)
        }

        _strResultsCount = getString(R.string.search_results_subtitle, startIndex, count)
        supportActionBar!!.subtitle = _strResultsCount
    }

    override fun onSearchError() {}

    private fun showManageFragment() {
        if (!_allowShowManageFragment) {
            Log.w(TAG, "Requested showManageFragment() but not allowed")
            return
        }

        // Replaces the search pane and is added to the back stack, so Back returns to search.
        val fragManager = ManageDatabaseFragment.newInstance(_dbFile!!, hasFullFeatures())
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out, R.anim.fragment_fade_in, R.anim.fragment_fade_out)
            .replace(R.id.fragment_container_search, fragManager)
            .addToBackStack(null).commit()
    }

    ///// ViewPager Adapter /////

    private inner class DbPagerAdapter constructor(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        /**
         * Tab 0 is search and tab 1 is management; other positions use the default title.
         */
        override fun getPageTitle(position: Int) = when (position) {
            0 -> getString(R.string.search)
            1 -> getString(R.string.db_manage)
            else -> super.getPageTitle(position)
        }

        override fun getItem(position: Int): Fragment? = when (position) {
            // Passes false for showing management in the pager's search fragment, since management
            // has its own tab here.
            0 -> DatabaseSearchFragment.newInstance(_readonly, false)
            1 -> ManageDatabaseFragment.newInstance(_dbFile!!, hasFullFeatures())
            else -> null
        }

        /**
         * A read-only database gets only the search tab, so position 1 is never requested.
         */
        override fun getCount(): Int = if (_readonly) 1 else 2
    }
}
