/*
 * Queues problem results as JSON lines in an app-private file and uploads them in batches through
 * Retrofit. addProblemResult appends one entry per call. trySendResultListNow reads the file back
 * and checks the line count and the time since the last upload. When both allow it, makeResultList
 * turns the lines into an ApiResultList and sendResultList posts it without blocking.
 * SharedPreferences hold the last upload time and a batch uid; the file, the time and the uid
 * change only after a successful response, so a failed upload leaves everything for a later try.
 */
package net.zalneza.problemappslib.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

import net.zalneza.commonlib.DebugLog;
import net.zalneza.commonlib.ErrorLogger;
import net.zalneza.commonlib.extensions.StringsKt;
import net.zalneza.commonlib.util.StreamUtils;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class ProblemAppsApiManager {

    private static final String TAG = ProblemAppsApiManager.class.getSimpleName();

    private static final String PREF_KEY_LAST_UPLOAD_TIME = "last_upload";
    private static final String PREF_KEY_NEXT_UID = "next_uid";

    private static final String BASE_URL = "http://results-server.example";

    private static final Random rnd = new Random();

    /**
     * The count must be strictly greater, so 21 stored results allow a send and 20 do not.
     */
    public static final int MIN_RESULTS_BEFORE_SENDING = 20;
    /**
     * One hour, compared against whole seconds since the epoch held as int.
     */
    public static final int MIN_SECONDS_BETWEEN_RESULTS_UPLOAD = 60 * 60;

    private final String _appId;
    private final Context _context;
    private final SharedPreferences _prefs;
    private final String _resultsFile;

    private final Gson _gson;
    private final ProblemAppsServerApi _serverApi;

    public ProblemAppsApiManager(String appId, Context context, SharedPreferences prefs, String internalFileName) {

        this._appId = appId;
        this._context = context;
        this._prefs = prefs;
        this._resultsFile = internalFileName;

        // Underscore naming turns fields such as problemNumber into problem_number, for both the
        // stored lines and the request body, so the file and the server use one format.
        _gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        OkHttpClient httpClient = new OkHttpClient.Builder()
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(_gson))
                .build();

        _serverApi = retrofit.create(ProblemAppsServerApi.class);
    }

    private String getStoredNextUid() {
        return _prefs.getString(PREF_KEY_NEXT_UID, null);
    }

    /**
     * A null value removes the key, so the next batch gets a newly generated uid.
     */
    private void setStoredNextUid(String s) {
        _prefs.edit().putString(PREF_KEY_NEXT_UID, s).apply();
    }

    public void addProblemResult(ApiResultList.Entry result) {

        ErrorLogger errorLogger = ErrorLogger.instance;
        try {
            // MODE_APPEND keeps earlier unsent results, and each call adds one line after them.
            FileOutputStream fostream = _context.openFileOutput(_resultsFile, Context.MODE_APPEND);
            BufferedOutputStream bostream = new BufferedOutputStream(fostream, 1024);
            // Closing the writer also closes the buffered and file streams beneath it.
            try (OutputStreamWriter osw = new OutputStreamWriter(bostream, StandardCharsets.UTF_8)) {
                _gson.toJson(result, osw);
                // trySendResultListNow splits the file on this newline, so each entry must
                // serialize to a single line.
                osw.write("\n");
                osw.flush();
            }
        }
        catch (Exception ex) {
            // The error is logged and swallowed, so the caller never learns of it and that result
            // is lost.
            ex.printStackTrace();
            ErrorLogger.logException(ex);
        }
    }

    public void trySendResultListNow() {

        try (FileInputStream fistream = _context.openFileInput(_resultsFile)) {
            String data = StreamUtils.readToString(fistream);

            final String LINE_SEPARATOR = "\n";

            String[] lines = data.split(LINE_SEPARATOR);

            // Drop trailing empty lines
            int lastNonEmptyIndex = lines.length - 1;
            // An empty file yields one empty element, which this loop trims to zero lines, so
            // trailing blanks never count toward the threshold.
            while ((lastNonEmptyIndex >= 0 && lines[lastNonEmptyIndex].length() == 0)) {
                lastNonEmptyIndex--;
            }
            String[] resultLines = Arrays.copyOf(lines, lastNonEmptyIndex + 1);

            DebugLog.logVerbose(TAG, "Try sending result list now, count = " + resultLines.length);

            if (resultLines.length > MIN_RESULTS_BEFORE_SENDING) {

                // The default of 0 makes the elapsed time huge, so the first upload is always
                // allowed by time.
                int lastUploadTime = _prefs.getInt(PREF_KEY_LAST_UPLOAD_TIME, 0);
                int currentTime = (int) (System.currentTimeMillis() / 1000);

                int secondsElapsedFromLastUpload = currentTime - lastUploadTime;

                // With the last upload at 1000, a current time of 4601 gives 3601 and sends, while
                // 4600 gives exactly 3600 and waits.
                if (secondsElapsedFromLastUpload > MIN_SECONDS_BETWEEN_RESULTS_UPLOAD) {
                    sendResultList(makeResultList(resultLines));
                }
                else {
                    DebugLog.logVerbose(TAG, "Can't send result list now, not enough time elapsed (" + secondsElapsedFromLastUpload + " < " + MIN_SECONDS_BETWEEN_RESULTS_UPLOAD + ")");
                }
            }
        }
        catch (FileNotFoundException e) {
            DebugLog.logVerbose(TAG, "No results to send (file not found)");
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    private ApiResultList makeResultList(String[] resultLines) {

        String nextUid = getStoredNextUid();
        // The uid is saved before posting and kept until a success clears it, so retries of an
        // unsent batch reuse the same uid.
        if (nextUid == null) {
            nextUid = StringsKt.randomString(rnd, 16, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789");
            setStoredNextUid(nextUid);
        }

        ApiResultList results = new ApiResultList();
        results.version = 1;
        results.uid = nextUid;

        for (String line : resultLines) {
            // Blank lines are skipped, and lines that fail to parse are logged and dropped, so the
            // list can hold fewer entries than lines.
            if (line.length() == 0) continue;
            try {
                ApiResultList.Entry entry = _gson.fromJson(line, ApiResultList.Entry.class);
                results.results.add(entry);
            }
            catch (Exception ex) {
                DebugLog.logWarning(TAG, "Failed to make result for line: " + line);
                ErrorLogger.logException(ex);
            }
        }

        return results;
    }

    private boolean _isSendingResults = false;

    private void sendResultList(final ApiResultList results) {

        // Stops a second post while one is in flight; both callbacks reset the flag.
        if (_isSendingResults) {
            DebugLog.logVerbose(TAG, "Already sending results, do nothing");
            return;
        }

        // This happens when every line failed to parse; nothing is posted and the file stays in
        // place.
        if (results.results.size() == 0) {
            DebugLog.logVerbose(TAG, "Result list is empty, do nothing");
            return;
        }

        _isSendingResults = true;

        // enqueue returns at once, and the outcome arrives in one of the two callbacks below.
        _serverApi.postResultList(results, _appId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    DebugLog.logVerbose(TAG, "Result list sent successfully!");
                    // On success the time is recorded, the file is deleted so these results are
                    // not sent again, and the uid is cleared for the next batch.
                    _prefs.edit().putInt(PREF_KEY_LAST_UPLOAD_TIME, (int) (System.currentTimeMillis() / 1000)).apply();
                    _context.deleteFile(_resultsFile);
                    setStoredNextUid(null);
                }
                else {
                    // A non-success status keeps the file, the uid and the old upload time, so the
                    // next try posts these entries again along with any new ones.
                    DebugLog.logWarning(TAG, "Result list not saved: " + response.code());
                }
                _isSendingResults = false;
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                DebugLog.logVerbose(TAG, "Failed to send result list: " + t + ": " + t.getMessage());
                _isSendingResults = false;
            }
        });
    }

    public static final class Companion {
        private Companion() { }
    }

    public static final Companion Companion = new Companion();

}
