/*
 * Presents two tabbed pages of tsumego lists in a ViewPager. The adapter builds a
 * TsumegoListFragment for each page, the first with false and the second with true, and titles the
 * pages from string resources. TabLayout is then linked to the pager so the tabs follow its pages.
 */
package zalneza.games.ego.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import zalneza.games.ego.R;
import zalneza.games.ego.fragments.TsumegoListFragment;

import net.zalneza.gogame.android.activities.BaseActivity2;

public final class FullTsumegoListActivity extends BaseActivity2 {
     public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_tsumego_list);
        final ViewPager viewPager = this.findViewById(R.id.pager);
        // Views are looked up by id and each step is skipped if its view is missing, so the tabs
        // are wired only when the pager exists.
        if (viewPager != null) {
            viewPager.setAdapter(new FullTsumegoListActivity.TsumegoPagerAdapter(this.getSupportFragmentManager()));
            viewPager.setPageMarginDrawable(R.drawable.grey_border_inset_lr);
            viewPager.setPageMargin(this.getResources().getDimensionPixelSize(R.dimen.page_margin_width));
            final TabLayout tabLayout = this.findViewById(R.id.tab_layout);
            if (tabLayout != null) {
                tabLayout.setupWithViewPager(viewPager);
            }
        }
    }

    /**
     * FragmentStatePagerAdapter may destroy off-screen fragments and later recreate them through
     * getItem, which is why each call builds a new instance.
     */
    private final class TsumegoPagerAdapter extends FragmentStatePagerAdapter {
        public TsumegoPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        public CharSequence getPageTitle(final int position) {
            switch (position) {
                default: return super.getPageTitle(position);
                case 0: return FullTsumegoListActivity.this.getString(R.string.tsumego);
                case 1: return FullTsumegoListActivity.this.getString(R.string.review_tab_sdcard);
            }
        }

        public Fragment getItem(final int position) {
            switch (position) {
                default: return null;
                case 0: return TsumegoListFragment.Companion.newInstance(false);
                case 1: return TsumegoListFragment.Companion.newInstance(true);
            }
        }

        public int getCount() {
            // Must stay in step with the cases in getItem and getPageTitle; a position beyond them
            // yields a null fragment.
            return 2;
        }
    }
}
