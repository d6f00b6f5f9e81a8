/*
 * Replaces three of BaseHomeFragment's button actions and hands every other id back to the base
 * class. IGS opens the login screen, review opens the review screen, and tsumego opens
 * FullTsumegoListActivity instead of the base list.
 */
package zalneza.games.ego.fragments;

import android.content.Intent;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import zalneza.games.ego.R;
import zalneza.games.ego.activities.FullTsumegoListActivity;
import zalneza.games.ego.activities.IgsLoginActivity;
import zalneza.games.ego.activities.ReviewActivity;

public final class HomeFragment extends BaseHomeFragment {
    public static final Companion Companion = new Companion();

    public HomeFragment() {
    }

    @Override
    public void onClick(View view) {
        Intrinsics.checkParameterIsNotNull(view, "view");

        Intent intent;
        switch (view.getId()) {
            case R.id.btn_igs:
                // This is the only launch in either home fragment without CLEAR_TOP.
                intent = new Intent(getActivity(), IgsLoginActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_review:
                intent = new Intent(getActivity(), ReviewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.btn_tsumego:
                intent = new Intent(getActivity(), FullTsumegoListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            // Play, challenge, options and the store button are all handled by the base class.
            default:
                super.onClick(view);
        }

    }

    public static final class Companion {

        private Companion() {
        }

        public final HomeFragment newInstance() {
            return new HomeFragment();
        }
    }
}
