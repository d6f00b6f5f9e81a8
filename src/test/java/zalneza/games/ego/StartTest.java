/*
 * Launches the app's launcher activity under Robolectric with native graphics, then checks the
 * home buttons, the shipped tsumego packs, the downloads list and the About dialog with its rate
 * button. The static helpers launch, texts and shot are reused by TsumegoBoardTest and
 * TsumegoListTest. launch builds and idles the launcher activity, texts walks a view tree
 * collecting visible text, and shot renders a view into a PNG under target/. BaseApp's managers
 * are read only after launch returns, once the started app has registered its packs.
 */
package zalneza.games.ego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import zalneza.games.ego.data.TsumegoPacksManager;

/**
 * The start: Robolectric builds MyApp from the manifest; the launcher activity is the one
 * whose intent filter answers MAIN/LAUNCHER. Prints the texts on screen and writes
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @SuppressWarnings("unchecked")
    static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The package manager resolves the launch intent from the manifest, so the test follows
        // whatever activity the manifest marks as launcher rather than naming a class.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", launcher);
        // The component's class is loaded by name; this unchecked cast is why the method carries
        // @SuppressWarnings.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        // setup runs create, start, post-create, resume and post-resume; visible attaches the
        // window so views are laid out and have sizes for shot.
        Activity activity = Robolectric.buildActivity(cls, launcher).setup().visible().get();
        // Runs work posted to the main looper during startup before callers inspect the screen.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Depth first, in child order, appends the text of each visible TextView with non-empty text;
     * a view that is not VISIBLE is skipped with all its descendants. Buttons extend TextView, so
     * their labels are collected too. The given list is filled and returned, so callers pass a
     * fresh one.
     */
    static List<String> texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static void shot(View root, String name) throws Exception {
        // Width and height are clamped to at least 1 because createBitmap throws on a zero size,
        // which a view that was never laid out reports.
        Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The path is relative to the working directory, so target/ must already exist there or
        // the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws Exception {
        // The application object is the one Robolectric built from the manifest's application
        // entry.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        Activity activity = launch();
        View root = activity.getWindow().getDecorView();
        List<String> onScreen = texts(root, new ArrayList<>());
        System.out.println("On screen: " + onScreen);
        shot(root, "start.png");

        // Each label must match a collected text exactly.
        for (String button : new String[]{"Play", "Tsumego", "Challenge", "IGS", "Review", "Settings"})
            assertTrue(button + " missing from " + onScreen, onScreen.contains(button));

        // the 5 shipped packs are copied into app_problems and registered, and the download is listed
        List<TsumegoPacksManager.Pack> packs = BaseApp.getTsumegoPacksManager().getAllPacks();
        assertEquals(5, packs.size());
        // getDir prefixes the name with app_, giving the app_problems folder the shipped packs are
        // copied into.
        File problems = activity.getDir("problems", Context.MODE_PRIVATE);
        for (TsumegoPacksManager.Pack pack : packs) {
            assertTrue(new File(problems, pack.path).isFile());
            assertTrue(pack.packInfo.problemCount > 0);
        }
        assertEquals("Beginner", packs.get(0).getTitle(activity));
        assertEquals(1, BaseApp.getDownloadsManager().getDownloadsList().size());
        assertTrue(BaseApp.getDownloadsManager().hasDownload("m588y6kcofsmvkm4ashx.sgf"));

        // menu About: the about dialog with the app's name and version
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_about));
        ShadowLooper.idleMainLooper();
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(about);
        // The title is read through the shadow because AlertDialog offers no title getter.
        assertEquals("Ego 5.10", shadowOf(about).getTitle().toString());
        System.out.println("About: " + texts(about.getWindow().getDecorView(), new ArrayList<>()));

        // its rate button opens the store page: a VIEW intent on the market URL
        assertTrue(about.findViewById(R.id.btn_rate_app).performClick());
        // Robolectric records the started activity instead of running it; the intent is queued on
        // the application's shadow and read back here.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=zalneza.games.ego", store.getDataString());
    }
}
