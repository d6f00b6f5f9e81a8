/*
 * Configures the full edition of the application on top of BaseApp. On creation it sets the dark
 * theme that BaseActivity uses and registers a notification channel for the IGS server. It reports
 * itself as full and returns no interstitial ad options. The other overrides supply the home
 * fragment and extend the superclass lists with one extra download and five tsumego packs.
 */
package zalneza.games.ego;

import android.net.Uri;

import java.io.IOException;

import zalneza.games.ego.data.DownloadsManager;
import zalneza.games.ego.data.TsumegoPacksManager;
import zalneza.games.ego.fragments.BaseHomeFragment;
import zalneza.games.ego.fragments.HomeFragment;

import net.zalneza.commonlib.helpers.InterstitialManager;
import net.zalneza.commonlib.notifications.NotificationHelper;
import net.zalneza.gogame.android.activities.BaseActivity;

public final class MyApp extends BaseApp {
    /**
     * Channel id passed to createChannel in onCreate; notifications meant for this channel must
     * use the same string.
     */
    public static final String NOTIFICATION_CHANNEL_IGS = "igs_server";
    public static final Companion Companion = new Companion();

    public void onCreate() {
        super.onCreate();
        BaseActivity.darkThemeResID = R.style.AppTheme_Dark_Book;
        NotificationHelper.INSTANCE.createChannel(this, NOTIFICATION_CHANNEL_IGS, "IGS Server", "", 1002);
    }

    public boolean isFull() {
        return true;
    }

    /**
     * Returning null means this build hands no ad options object to the base class.
     */
    protected InterstitialManager.Options getAdmobOptions() {
        return null;
    }

    public BaseHomeFragment instantiateHomeFragment() {
        return HomeFragment.Companion.newInstance();
    }

    protected void makeDownloadList(final DownloadsManager manager) {
        // The superclass runs first, so the base entries are added before this one; the entry
        // holds the source URI, a display title, a local file name and a size value.
        super.makeDownloadList(manager);
        final Uri uri = Uri.parse("http://www.downloads.example/elygo/kogos.sgf");
        manager.addDownload(new DownloadsManager.Entry(uri, "Kogo's Joseki Dictionary", "m588y6kcofsmvkm4ashx.sgf", 1231643L));
    }

    @Override
    protected void makeTsumegoPacks(TsumegoPacksManager manager) throws IOException {
        // The superclass packs are added first, then the five full-edition packs, each pairing a
        // title string resource with an asset file name.
        super.makeTsumegoPacks(manager);
        manager.addPack(new TsumegoPacksManager.Pack(R.string.tsumego_pack_full_1, "beginner_lv1.lrp"));
        manager.addPack(new TsumegoPacksManager.Pack(R.string.tsumego_pack_full_2, "elementary_lv2.lrp"));
        manager.addPack(new TsumegoPacksManager.Pack(R.string.tsumego_pack_full_3, "intermediate_lv3.lrp"));
        manager.addPack(new TsumegoPacksManager.Pack(R.string.tsumego_pack_full_4, "middle_level_lv4.lrp"));
        manager.addPack(new TsumegoPacksManager.Pack(R.string.tsumego_pack_full_5, "advanced_lv5.lrp"));
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
