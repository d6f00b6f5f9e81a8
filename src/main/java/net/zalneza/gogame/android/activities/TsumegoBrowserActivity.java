/*
 * Hosts a tsumego browser fragment in a container layout and titles the screen from an intent
 * extra. The launching intent's extras and data URI decide which fragment factory is used and with
 * what arguments.
 */
package net.zalneza.gogame.android.activities;

import android.net.Uri;
import android.os.Bundle;

import net.zalneza.gogame.R;
import net.zalneza.gogame.android.fragments.TsumegoBrowserFragment;

public final class TsumegoBrowserActivity extends BaseActivity2 {

	public static final class Companion {
		private Companion() {}
	}

	public static final Companion companion = new Companion();

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		setContentView(R.layout.activity_fragment_container);

		setTitle(getIntent().getStringExtra("net.zalneza.android.go.TBA_E"));

		// Runs only on first creation, because after recreation the fragment manager restores the
		// existing fragment and adding it again would duplicate it.
		if (savedInstanceState == null) {
			TsumegoBrowserFragment browserFragment;
			// The TBA_F extra marks a file package, so its absence selects the folder browser.
			final boolean isFolder = !getIntent().hasExtra("net.zalneza.android.go.TBA_F");
			final String subfolderName = getIntent().getStringExtra("net.zalneza.android.go.TBA_G");
			// Defaults to -1 when the extra is absent, and the start index defaults to 0.
			final int tagFilter = getIntent().getIntExtra("net.zalneza.android.go.TBA_B", -1);
			final boolean onBegin = getIntent().getBooleanExtra("net.zalneza.android.go.TBA_C", false);
			final int tsumegoToStart = getIntent().getIntExtra("net.zalneza.android.go.TBA_D", 0);
			final String pkgId = getIntent().getStringExtra("net.zalneza.android.go.TBA_A");
			final Uri packUri = getIntent().getData();

			// A package id takes priority. For example, an intent with TBA_A and without TBA_F
			// opens that package with a null URI and does not open a folder.
			if (pkgId != null) {
				browserFragment = TsumegoBrowserFragment.Companion.newPackageInstance( pkgId, null, tagFilter, onBegin, tsumegoToStart );
			}
			else if (isFolder) {
				browserFragment = TsumegoBrowserFragment.Companion.newFolderInstance( packUri, subfolderName, tagFilter );
			}
			else {
				// A file package is opened by its TBA_F id together with the intent's data URI.
				final String filepkgId = getIntent().getStringExtra("net.zalneza.android.go.TBA_F");
				browserFragment = TsumegoBrowserFragment.Companion.newPackageInstance( filepkgId, packUri, tagFilter, onBegin, tsumegoToStart );
			}
			getSupportFragmentManager().
					beginTransaction().

					add(R.id.fragment_container, browserFragment).

					commit();
		}
	}

}
