/*
 * Lists the game databases bundled in the app assets and copies a chosen one into a private app
 * folder before handing it to the caller. getAssetsGameDatabases builds the list once and gives
 * each asset that exists an id. loadAssetById then either reports an already copied file at once
 * or starts a background copy. Both paths end by notifying every registered listener through
 * onLoadingFinished. The isLoadingInProgress flag and loadedDbFile are shared between the caller
 * and the copy task's callbacks, and a new load is refused while a copy runs.
 */
package zalneza.games.ego.data;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import zalneza.games.ego.AppError;
import zalneza.games.ego.R;

import net.zalneza.commonlib.extensions.android.AssetsKt;
import net.zalneza.commonlib.util.StreamUtils;

/**
 * Provides access to the game databases, which are bundled in the APK.
 */
public final class AssetFileProvider {
    private final static String ELYGO_FULL_DB_PATH = "databases/full.dbx";
    private final static String SHUSAKU_GAMES_DB_PATH = "databases/shusaku.dbx";
    private final static String ASSETS_DATABASES_DEST_FOLDER = "assets_db";

    private final Context _context;
    private final ArrayList<DBLoaderListener> _dbLoaderListeners = new ArrayList<>();
    /**
     * Null until getAssetsGameDatabases first runs; keyed by the id handed out in makeAssetsList.
     */
    private Map<Integer, AssetGameDB> _gameDatabases;
    /**
     * Cleared at the start of each accepted load request and set only when a load succeeds, so it
     * is null while a copy runs or after a failed one.
     */
    private AssetGameDB loadedDbFile;
    private int _nextId;
    /**
     * Set only when a background copy starts and cleared only in onPostExecute.
     */
    private boolean isLoadingInProgress;


    /**
     * Callbacks for the immediate outcomes of loadAssetById run synchronously on the calling
     * thread. Callbacks for a background copy run on the main thread, where AsyncTask delivers
     * progress and results.
     */
    public interface DBLoaderListener {
        void onLoadingProgress(double progress);
        void onLoadingFinished(AppError error);
    }


    public AssetFileProvider(Context context) {
        _context = context;
    }


    public final AssetGameDB getLoadedDbFile() {
        return this.loadedDbFile;
    }

    public final boolean isLoadingInProgress() {
        return this.isLoadingInProgress;
    }


    private final int getNextAvailableId() {
        ++this._nextId;
        return this._nextId;
    }

    public final Collection<AssetGameDB> getAssetsGameDatabases() {
        if (_gameDatabases == null) {
            _gameDatabases = new HashMap<>();
            makeAssetsList();
        }

        return _gameDatabases.values();
    }

    /**
     * Each database is registered only if its main file exists in the assets, and the pattern file
     * paths are set without an existence check. Ids follow the check order: with both present the
     * full database gets 1 and the Shusaku one gets 2, and with only the Shusaku one present it
     * gets 1.
     */
    private final void makeAssetsList() {
        File destDir = _context.getDir(ASSETS_DATABASES_DEST_FOLDER, Context.MODE_PRIVATE);
        int assetId;
        if (AssetsKt.exists(_context.getAssets(), ELYGO_FULL_DB_PATH)) {
            assetId = this.getNextAvailableId();
            AssetGameDB db = new AssetGameDB();
            db.setNameResId(R.string.assets_db_pro_games);
            db.setAssetId(assetId);
            db.setAssetsPath(ELYGO_FULL_DB_PATH);
            db.setAssetsPatternFilePath("databases/full.npat");
            db.setDestFile(new File(destDir, "full.dbx"));
            db.setDestPatternFile(new File(destDir, "full.npat"));
            _gameDatabases.put(assetId, db);
        }

        if (AssetsKt.exists(_context.getAssets(), SHUSAKU_GAMES_DB_PATH)) {
            assetId = this.getNextAvailableId();
            AssetGameDB db = new AssetGameDB();
            db.setNameResId(R.string.assets_db_shusaku_games);
            db.setAssetId(assetId);
            db.setAssetsPath(SHUSAKU_GAMES_DB_PATH);
            db.setAssetsPatternFilePath("databases/shusaku.npat");
            db.setDestFile(new File(destDir, "shusaku.dbx"));
            db.setDestPatternFile(new File(destDir, "shusaku.npat"));
            _gameDatabases.put(assetId, db);
        }
    }

    /**
     * Requires getAssetsGameDatabases to have been called first, because _gameDatabases is built
     * there. A request made while a copy runs is answered with ASSETS_DATABASE_ALREADY_LOADING and
     * leaves the current state untouched.
     */
    public final void loadAssetById(int assetId) {
        if (isLoadingInProgress) {
            fireOnDBLoadingFinished(AppError.ASSETS_DATABASE_ALREADY_LOADING);
            return;
        }

        // Cleared only after the busy check, so a rejected request does not drop the running
        // copy's result; an unknown id leaves it null.
        loadedDbFile = null;

        AssetGameDB db = _gameDatabases.get(assetId);
        if (db == null) {
            fireOnDBLoadingFinished(AppError.ASSET_NOT_FOUND);
            return;
        }

        // The presence of the destination file is the only sign of a finished copy, which is why a
        // failed copy must not leave it behind.
        if (!db.getDestFile().exists()) {
            this.isLoadingInProgress = true;
            (new AssetFileProvider.ExtractAssetDBTask())
                    .execute(new AssetGameDB[]{db});
        } else {
            this.loadedDbFile = db;
            this.fireOnDBLoadingFinished(null);
        }
    }

    /**
     * Duplicates are ignored, so a listener registered twice is still notified once.
     */
    public final void addDBLoaderListener(DBLoaderListener listener) {
        if (!_dbLoaderListeners.contains(listener))
            _dbLoaderListeners.add(listener);
    }

    public final void removeDBLoaderListener(DBLoaderListener listener) {
        _dbLoaderListeners.remove(listener);
    }

    /**
     * Only called from onProgressUpdate, which receives the single 0 published at the start of the
     * copy.
     */
    private final void fireOnDBLoadingProgress(double progress) {
        Iterator<DBLoaderListener> iterator = _dbLoaderListeners.iterator();

        while(iterator.hasNext()) {
            AssetFileProvider.DBLoaderListener listener = iterator.next();
            listener.onLoadingProgress(progress);
        }

    }

    private final void fireOnDBLoadingFinished(AppError error) {
        Iterator<DBLoaderListener> iterator = _dbLoaderListeners.iterator();

        while(iterator.hasNext()) {
            AssetFileProvider.DBLoaderListener listener = iterator.next();
            listener.onLoadingFinished(error);
        }

    }


    /**
     * One bundled database: the asset paths to copy from, the destination files and the string
     * resource for its display name.
     */
    public static final class AssetGameDB {
        private int nameResId;
        private int assetId;
        private String assetsPath;
        private String assetsPatternFilePath;
        private File destFile;
        private File destPatternFile;


        public final int getNameResId() {
            return nameResId;
        }

        public final void setNameResId(int nameResId) {
            this.nameResId = nameResId;
        }

        public final int getAssetId() {
            return assetId;
        }

        public final void setAssetId(int assetId) {
            this.assetId = assetId;
        }

        public final String getAssetsPath() {
            return assetsPath;
        }

        public final void setAssetsPath(String assetsPath) {
            this.assetsPath = assetsPath;
        }

        public final String getAssetsPatternFilePath() {
            return assetsPatternFilePath;
        }

        public final void setAssetsPatternFilePath(String assetsPatternFilePath) {
            this.assetsPatternFilePath = assetsPatternFilePath;
        }

        public final File getDestFile() {
            return destFile;
        }

        public final void setDestFile(File destFile) {
            this.destFile = destFile;
        }

        public final File getDestPatternFile() {
            return destPatternFile;
        }

        public final void setDestPatternFile(File destPatternFile) {
            this.destPatternFile = destPatternFile;
        }

        public final String getLocalizedName(Context ctx) {
            return ctx.getString(nameResId);
        }
    }

    /**
     * Copies only the main database file from the assets to its destination. The result is null
     * when the copy fails, and the partly written destination is removed so the next load copies
     * it again.
     */
    private final class ExtractAssetDBTask extends AsyncTask<AssetFileProvider.AssetGameDB, Integer, AssetFileProvider.AssetGameDB> {

        @Override
        protected AssetFileProvider.AssetGameDB doInBackground(AssetFileProvider.AssetGameDB[] dbs) {
            // Only this starting value is published; the copy itself reports no progress.
            this.publishProgress(new Integer[]{0});
            AssetFileProvider.AssetGameDB db = dbs[0];
            InputStream input = null;
            OutputStream output = null;
            // Stays true only when an unexpected error escapes the copy, so the streams get closed in finally
            boolean closeInFinally = false;

            // The labeled block separates the two outcomes: break copied jumps past the failure
            // cleanup below after a complete copy, while a caught IOException falls through into
            // that cleanup.
            copied: {
                try {
                    closeInFinally = true;
                    input = _context.getAssets().open(db.getAssetsPath());

                    // FileOutputStream creates or truncates the destination, so a retry starts
                    // from an empty file.
                    output = new FileOutputStream(db.getDestFile());
                    StreamUtils.copy(input, output, 4096);
                    closeInFinally = false;
                    break copied;
                } catch (IOException e) {
                    e.printStackTrace();
                    closeInFinally = false;
                } finally {
                    if (closeInFinally) {
                        StreamUtils.closeQuietly(input);
                        StreamUtils.closeQuietly(output);
                    }
                }

                StreamUtils.closeQuietly(input);
                StreamUtils.closeQuietly(output);
                db.getDestFile().delete();
                return null;
            }

            StreamUtils.closeQuietly(input);
            StreamUtils.closeQuietly(output);
            return db;
        }

        @Override
        protected void onProgressUpdate(Integer[] values) {
            fireOnDBLoadingProgress(values[0]);
        }

        @Override
        protected void onPostExecute(AssetFileProvider.AssetGameDB result) {
            // Cleared before listeners run, so a listener may start another load from
            // onLoadingFinished.
            isLoadingInProgress = false;
            loadedDbFile = result;
            // A null result from doInBackground is reported as a copy error; success passes a null
            // error, as the immediate path in loadAssetById does.
            AppError error = result != null ? null : AppError.ASSETS_DATABASE_COPY_ERROR;
            fireOnDBLoadingFinished(error);
        }
    }
}
