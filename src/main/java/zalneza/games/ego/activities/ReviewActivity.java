/*
 * Shows a screen of three game sources (two FileBrowserFragment instances, one with false and one
 * with true, and a ReviewDownloadsFragment). Layouts that contain a pager show them as swipeable
 * tabs, and other layouts show them side by side in three containers. The options menu opens
 * dialogs that start BoardReviewActivity. One dialog builds a fresh GameInfo from a typed board
 * size. The other, present only in debug mode, passes a pasted SGF string as an intent extra.
 */
package zalneza.games.ego.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import zalneza.games.ego.R;
import zalneza.games.ego.fragments.FileBrowserFragment;
import zalneza.games.ego.fragments.ReviewDownloadsFragment;

import net.zalneza.commonlib.CommonApplication;
import net.zalneza.gogame.android.GameInfo;
import net.zalneza.gogame.android.activities.BaseActivity2;

public final class ReviewActivity extends BaseActivity2 {
    public static final Companion Companion = new Companion();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_review);

        ViewPager viewPager = findViewById(R.id.pager);
        // Whether the inflated layout contains R.id.pager decides the mode: with a pager the
        // adapter builds the fragments; without one they are added straight into fixed containers.
        if (viewPager != null) {
            ReviewPagerAdapter adapter = new ReviewPagerAdapter(getSupportFragmentManager());
            // A limit of 3 is more than the two other pages the adapter has, so every page stays
            // attached while the user swipes and none is torn down and rebuilt.
            viewPager.setOffscreenPageLimit(3);
            viewPager.setAdapter(adapter);
            viewPager.setPageMarginDrawable(R.drawable.grey_border_inset_lr);
            viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.page_margin_width));

            TabLayout tabs = findViewById(R.id.tab_layout);
            if (tabs != null) {
                // The tab labels come from ReviewPagerAdapter.getPageTitle, so tab order always
                // matches page order.
                tabs.setupWithViewPager(viewPager);
            }
        }
        else if (getSupportFragmentManager().findFragmentById(R.id.left_container) == null) {
            // This runs only when the left container is still empty; after a re-creation the
            // fragment manager has already restored the three fragments, and adding them again
            // would stack duplicates.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.left_container, FileBrowserFragment.Companion.newInstance(false))
                    .add(R.id.middle_container, FileBrowserFragment.Companion.newInstance(true))
                    .add(R.id.right_container, ReviewDownloadsFragment.Companion.newInstance())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base menu is inflated first, and this screen's entries are added to it.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_review, menu);

        // Remove the Debug menu entry if we are in release mode
        if (!CommonApplication.Companion.isDebugMode()) {
            // Removing the item after inflation means release builds never show it, so
            // onOptionsItemSelected cannot receive its id there.
            menu.removeItem(R.id.DEBUG_menu_sgf_input);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Debug menu
        if (itemId == R.id.DEBUG_menu_sgf_input) {
            showSGFInputDialog();
            return true;
        }
        else if (itemId == R.id.menu_new_game) {
            showNewGameDialog();
            return true;
        }
        else {
            // Any other item, including those from the base menu, is handled by BaseActivity2.
            return super.onOptionsItemSelected(item);
        }
    }

    private void showNewGameDialog() {
        final ReviewActivity ctx = this;
        final EditText input = new EditText(ctx);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The field starts with 19 so that accepting the dialog without typing gives a 19-wide
        // board.
        input.setText("19");

        final AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setTitle(R.string.new_game)
                .setMessage(R.string.review_enter_boardsize)
                .setView(input)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Parse the board settings and open the board activity
                        Intent intent = new Intent(ctx, BoardReviewActivity.class);

                        GameInfo gameInfo = new GameInfo();
                        try {
                            // The number field can still be empty, and digits too long for an int
                            // also fail to parse; both fall back to 19 and log a warning. For
                            // example "" gives width 19, while "13" gives width 13. The parsed
                            // value is used as given.
                            gameInfo.width = Integer.parseInt(input.getText().toString());
                        }
                        catch (NumberFormatException e) {
                            gameInfo.width = 19;
                            Log.w(TAG, "The board size (" + input.getText() + ") is not a valid integer");
                        }
                        // Only the width comes from the user; komi 6.5, no handicap and Japanese
                        // rules are fixed for every new board from this dialog.
                        gameInfo.komi = 6.5;
                        gameInfo.handicap = 0;
                        gameInfo.rules = "Japanese";

                        intent.putExtra(BoardReviewActivity.EXTRA_GAME_INFO, gameInfo);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        // The listener is attached after create() so that it can refer to the dialog's window.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // When the field gains focus, the soft keyboard is forced visible so the size
                    // can be typed at once.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        dialog.show();
    }

    private void showSGFInputDialog() {
        final ReviewActivity ctx = this;
        final EditText input = new EditText(ctx);
        input.setHint("SGF String");

        new AlertDialog.Builder(ctx)
                .setTitle("New board from SGF")
                .setView(input)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Open the board activity with the SGF
                        Intent intent = new Intent(ctx, BoardReviewActivity.class);
                        // The raw text is forwarded without any check; parsing it is left to
                        // BoardReviewActivity.
                        intent.putExtra(BoardReviewActivity.EXTRA_SGF_STRING, input.getText().toString());
                        startActivity(intent);
                    }
                })
                .show();
    }

    private static final String TAG = ReviewActivity.class.getSimpleName();

    /**
     * An empty holder with a private constructor; its only instance is the static Companion field.
     */
    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Non-static, so that getString can resolve titles through the enclosing activity; positions 0
     * to 2 must match in getPageTitle and getItem.
     */
    private final class ReviewPagerAdapter extends FragmentPagerAdapter {
        public ReviewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.review_tab_gamelist);
                case 1:
                    return getString(R.string.review_tab_sdcard);
                case 2:
                    return getString(R.string.review_tab_downloads);
                default:
                    return super.getPageTitle(position);
            }
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // FragmentPagerAdapter calls this only when it has no fragment for the
                    // position, so each page is normally created once per fragment manager.
                    return FileBrowserFragment.Companion.newInstance(false);
                case 1:
                    return FileBrowserFragment.Companion.newInstance(true);
                case 2:
                    return ReviewDownloadsFragment.Companion.newInstance();
                default:
                    // Not reached by the pager, because getCount limits positions to 0 to 2.
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
