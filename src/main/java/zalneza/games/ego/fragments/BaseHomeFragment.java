/*
 * Home screen that inflates fragment_home and sends each button click to the activity it opens.
 * The app's full flag decides which one of the store button and the options button is shown. The
 * fragment registers itself as the click listener for every button and dispatches on the view id
 * in onClick. HomeFragment extends this class, overrides onClick for some ids and hands the rest
 * back here.
 */
package zalneza.games.ego.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kotlin.jvm.internal.Intrinsics;

import zalneza.games.ego.BaseApp;
import zalneza.games.ego.R;
import zalneza.games.ego.activities.BaseChallengeActivity;
import zalneza.games.ego.activities.ReviewActivity;
import zalneza.games.ego.activities.TsumegoListActivity;
import zalneza.games.gnugo.GnugoNewGameActivity;

import net.zalneza.commonlib.util.AppUtils;
import net.zalneza.gogame.android.activities.Preferences;

public class BaseHomeFragment extends Fragment implements View.OnClickListener {
    public static final Companion Companion = new Companion();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");

        View view = inflater.inflate(R.layout.fragment_home, container, false);

        View btnFullVersion = view.findViewById(R.id.btn_get_full_version);
        View btnSettings = view.findViewById(R.id.btn_options);
        // The flag is read each time the view is created, so the two buttons follow its current
        // value.
        boolean isFullVersion = BaseApp.Companion.instance().isFull();
        Intrinsics.checkExpressionValueIsNotNull(btnFullVersion, "btnFullVersion");
        // The two visibilities are opposite, so exactly one of the pair is shown. A full build
        // hides the store button and shows options.
        btnFullVersion.setVisibility(isFullVersion ? View.GONE : View.VISIBLE);
        Intrinsics.checkExpressionValueIsNotNull(btnSettings, "btnSettings");
        btnSettings.setVisibility(isFullVersion ? View.VISIBLE : View.GONE);

        btnFullVersion.setOnClickListener(this);
        btnSettings.setOnClickListener(this);
        view.findViewById(R.id.btn_play).setOnClickListener(this);
        view.findViewById(R.id.btn_tsumego).setOnClickListener(this);
        view.findViewById(R.id.btn_challenge).setOnClickListener(this);
        // The IGS button gets this listener, but this class's onClick has no case for its id. A
        // click does nothing here unless a subclass such as HomeFragment handles it.
        view.findViewById(R.id.btn_igs).setOnClickListener(this);
        view.findViewById(R.id.btn_review).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        Intrinsics.checkParameterIsNotNull(view, "view");

        // Ids with no case fall through the switch and do nothing.
        switch (view.getId()) {
            case R.id.btn_get_full_version:
                // Builds a store intent for the app's package id string and starts it directly.
                startActivity(AppUtils.INSTANCE.createStoreIntent("zalneza.games.ego"));
                break;

            case R.id.btn_play:
                Intent playIntent = new Intent(getActivity(), GnugoNewGameActivity.class);
                // With CLEAR_TOP, if the target activity already sits in the task, the activities
                // above it are finished and it is brought forward instead of a second copy being
                // stacked. Every launch below except the store one uses the same flag.
                playIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(playIntent);
                break;

            case R.id.btn_tsumego:
                Intent tsumegoIntent = new Intent(getActivity(), TsumegoListActivity.class);
                tsumegoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(tsumegoIntent);
                break;

            case R.id.btn_challenge:
                Intent challengeIntent = new Intent(getActivity(), BaseChallengeActivity.class);
                challengeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(challengeIntent);
                break;

            case R.id.btn_review:
                Intent reviewIntent = new Intent(getActivity(), ReviewActivity.class);
                reviewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(reviewIntent);
                break;

            case R.id.btn_options:
                Intent settingsIntent = new Intent(getActivity(), Preferences.class);
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(settingsIntent);
                break;
        }
    }

    /**
     * Static factory holder; newInstance only constructs a fragment with no arguments.
     */
    public static final class Companion {
        private Companion() {
        }

        public final BaseHomeFragment newInstance() {
            return new BaseHomeFragment();
        }
    }
}
