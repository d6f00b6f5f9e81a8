package zalneza.games.ego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import zalneza.games.ego.activities.FullTsumegoListActivity;
import zalneza.games.ego.fragments.TsumegoListFragment;
import net.zalneza.gogame.android.activities.TsumegoBoardActivity;
import net.zalneza.gogame.android.activities.TsumegoBrowserActivity;

/** Job 2, Home > Tsumego: the built-in tab lists the shipped packs and opens their problems. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TsumegoListTest {

    @Test
    public void builtInPacks() throws Exception {
        Activity home = StartTest.launch();
        home.findViewById(R.id.btn_tsumego).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(FullTsumegoListActivity.class.getName(), next.getComponent().getClassName());

        FragmentActivity list = Robolectric.buildActivity(FullTsumegoListActivity.class, next).setup().visible().get();
        ShadowLooper.idleMainLooper();
        TabLayout tabs = list.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Tsumego", tabs.getTabAt(0).getText().toString());
        assertEquals("SD card", tabs.getTabAt(1).getText().toString());
        StartTest.shot(list.getWindow().getDecorView(), "tsumego_list.png");

        ListView lv = null;
        for (Fragment f : list.getSupportFragmentManager().getFragments())
            if (f instanceof TsumegoListFragment && !f.getArguments().getBoolean("ues"))
                lv = f.getView().findViewById(android.R.id.list);
        assertEquals(5, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Beginner", ((TextView) row.findViewById(R.id.lv_title)).getText().toString());
        assertEquals("3 problems", ((TextView) row.findViewById(R.id.lv_description)).getText().toString());
        assertEquals("Lv 1", ((TextView) row.findViewById(R.id.lv_level)).getText().toString());

        // the grid button opens the pack's problem grid
        row.findViewById(R.id.btn_grid).performClick();
        Intent grid = shadowOf(list).getNextStartedActivity();
        assertEquals(TsumegoBrowserActivity.class.getName(), grid.getComponent().getClassName());
        assertTrue(grid.getData().getPath().endsWith("app_problems/beginner_lv1.lrp"));
        assertEquals("1001", grid.getStringExtra("net.zalneza.android.go.TBA_F"));

        // a row opens the board at the pack's last problem
        BaseApp.getDataManager().setLastProblem("1001", 2);
        row.findViewById(R.id.main_panel).performClick();
        Intent board = shadowOf(list).getNextStartedActivity();
        assertEquals(TsumegoBoardActivity.class.getName(), board.getComponent().getClassName());
        assertEquals(2, board.getIntExtra("net.lrstudio.android.go.BTBA_F", -1));
        assertEquals("1001", board.getStringExtra("net.lrstudio.android.go.BTBA_B"));
    }
}
