/*
 * Sets up the app's shared services at startup and gives solver screens access to problem
 * progress. onCreate creates the data, asset, pack and download managers and a last-problem store,
 * applies default preferences, and copies bundled problem files from assets into private storage.
 * It then calls subclass hooks to fill the pack and download lists. Solver callbacks for problem
 * status and the last problem are passed to the DataManager. The companion's static getters reach
 * the managers through the running instance, so they fail on the lateinit fields if used before
 * onCreate assigns them.
 */
package zalneza.games.ego

import android.content.Context
import android.preference.PreferenceManager
import android.widget.Toast
import zalneza.games.ego.data.AssetFileProvider
import zalneza.games.ego.data.DataManager
import zalneza.games.ego.data.DownloadsManager
import zalneza.games.ego.data.TsumegoPacksManager
import zalneza.games.ego.fragments.BaseHomeFragment
import net.zalneza.commonlib.CommonApplication
import net.zalneza.commonlib.billing.ProductProvider
import net.zalneza.commonlib.extensions.android.AssetsKt.copyFolder
import net.zalneza.gogame.android.GoCommonBinder
import net.zalneza.gogame.android.solver.CursorProblemLoader
import net.zalneza.gogame.android.solver.ProblemStatusListener
import net.zalneza.gogame.android.solver.ProductCatalog
import net.zalneza.problemappslib.db.BookmarkDbHelper
import net.zalneza.problemappslib.LastProblemStore
import net.zalneza.commonlib.ErrorLogger
import java.io.IOException

abstract class BaseApp : CommonApplication(), ProblemStatusListener, GoCommonBinder {
    lateinit private var _dataManager: DataManager
    lateinit private var _assetFileProvider: AssetFileProvider
    lateinit private var _tsumegoPacksManager: TsumegoPacksManager
    lateinit private var _downloadsManager: DownloadsManager
    lateinit private var _sharedPrefsHelper: LastProblemStore

    override fun onCreate() {
        super.onCreate()

        _dataManager = DataManager(this)
        _assetFileProvider = AssetFileProvider(this)
        _tsumegoPacksManager = TsumegoPacksManager(this)
        _downloadsManager = DownloadsManager()
        // The store uses its own private preferences file, separate from the default preferences
        // applied below.
        _sharedPrefsHelper = LastProblemStore(getSharedPreferences(PREFS_SHARED_HELPER_NAME, Context.MODE_PRIVATE))

        // initialize default preferences
        PreferenceManager.setDefaultValues(this, R.xml.preferences, true)

        // copy problems
        try {
            // The copy runs before the pack and download hooks, so overrides of those hooks are
            // called only after the problem files are in private storage.
            copyFolder(assets, TSUMEGO_PACKS_INTERNAL_FOLDER, getDir(TSUMEGO_PACKS_INTERNAL_FOLDER, Context.MODE_PRIVATE), true)
        } catch (e: IOException) {
            Toast.makeText(this, R.string.err_resources_copy, Toast.LENGTH_SHORT).show()
            // A failed copy shows a short toast and then rethrows, so startup stops instead of
            // going on without problem files.
            throw RuntimeException(e)
        }

        // Exceptions from the subclass hooks are printed and logged but not rethrown, so the app
        // still starts with whatever was added before the failure.
        try {
            makeTsumegoPacks(_tsumegoPacksManager)
            makeDownloadList(_downloadsManager)
        } catch (e: Exception) {
            e.printStackTrace()
            ErrorLogger.logException(e)
        }
    }

    /**
     * Does nothing by default; an override may throw IOException, which the catch in onCreate
     * absorbs.
     */
    @Throws(IOException::class)
    protected open fun makeTsumegoPacks(manager: TsumegoPacksManager) {}

    /**
     * Does nothing by default, so the download list stays empty unless a subclass overrides this.
     */
    protected open fun makeDownloadList(manager: DownloadsManager) {}

    open val isFull: Boolean
        get() = false

    abstract fun instantiateHomeFragment(): BaseHomeFragment

    override fun onProblemStatusChanged(packageId: String, problemNumber: Int, status: Boolean) {
        _dataManager.setProblemStatus(packageId, problemNumber, status)
    }

    override fun requestUpdateLastProblem(packageId: String, problemNumber: Int) {
        _dataManager.setLastProblem(packageId, problemNumber)
    }

    override fun requestProblemStatuses(packageId: String, problemsAmount: Int): BooleanArray {
        return _dataManager.getProblemStatuses(packageId, problemsAmount)
    }

    override val sharedPrefsHelper: LastProblemStore
        get() = _sharedPrefsHelper

    /**
     * These catalog, database and product-provider hooks return null unless a subclass overrides
     * them.
     */
    override val packs: ProductCatalog?
        get() = null

    override val problemDatabase: CursorProblemLoader?
        get() = null

    override val bookmarksDatabase: BookmarkDbHelper?
        get() = null

    override fun getProductProvider(): ProductProvider? {
        return null
    }

    companion object {
        private const val PREFS_SHARED_HELPER_NAME = "psh"
        private const val BOOKMARKS_DATABASE_NAME = "bookmarks.db"
        const val PREFS_DEFAULT_NAME = "prefs"

        const val INTERNAL_GAMES_FOLDER_NAME = "SGF"
        const val SGF_MIME_TYPE = "application/x-go-sgf"

        const val TSUMEGO_PACKS_INTERNAL_FOLDER = "problems"

        /**
         * The cast throws ClassCastException if the running application is not a BaseApp subclass.
         */
        @JvmStatic
        fun instance(): BaseApp {
            return CommonApplication.instance() as BaseApp
        }

        /**
         * Each getter looks up the current instance on every call rather than caching it.
         */
        @JvmStatic
        val dataManager: DataManager get() = instance()._dataManager
        @JvmStatic
        val assetFileProvider: AssetFileProvider get() = instance()._assetFileProvider
        @JvmStatic
        val tsumegoPacksManager: TsumegoPacksManager get() = instance()._tsumegoPacksManager
        @JvmStatic
        val downloadsManager: DownloadsManager get() = instance()._downloadsManager
    }
}
