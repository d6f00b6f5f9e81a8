/*
 * Dialog fragment that asks for a name and creates an empty game database from it. OK trims the
 * text and rejects names shorter than two characters. It then builds "<name>.db" in the private
 * SGF directory and refuses a file that already exists. Otherwise it opens and closes the file
 * through GameDB, then posts NewDatabaseCreatedEvent so listeners on the bus can react. Every
 * outcome is reported with a toast. Cancel has no listener and only dismisses the dialog.
 */
package zalneza.games.ego.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

import zalneza.games.ego.R;
import zalneza.games.ego.data.GameDB;
import zalneza.games.ego.events.NewDatabaseCreatedEvent;

import net.zalneza.commonlib.CommonApplication;
import net.zalneza.gogame.android.NameFilter;

public final class CreateNewDatabaseFragment extends DialogFragment {
    public static final Companion Companion = new Companion();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EditText input = new EditText(getContext());
        // NameFilter's filter limits what can be typed, because the text later becomes part of a
        // file name.
        input.setFilters(new InputFilter[]{ NameFilter.inputFilter.create() });

        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.db_create_title)
                .setMessage(R.string.db_enter_name)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Trimming runs before the length check, so "  a  " becomes "a", has
                        // length 1 and gets err_name_short. The dialog still closes, since the
                        // AlertDialog buttons dismiss it on click.
                        String name = input.getText().toString().trim();

                        if(name.length() < 2) {
                            Toast.makeText(getActivity(), R.string.err_name_short, Toast.LENGTH_SHORT).show();
                        } else {
                            FragmentActivity fragmentActivity = CreateNewDatabaseFragment.this.getActivity();
                            // getActivity returns null once the fragment is detached, and in that
                            // case this throws instead of building a path.
                            if (fragmentActivity == null) {
                                Intrinsics.throwNpe();
                            }

                            // Databases go in the app-private "SGF" directory as "<name>.db".
                            File sgfDirectory = fragmentActivity.getDir("SGF", Context.MODE_PRIVATE);
                            File dbFile = new File(sgfDirectory, name + ".db");

                            // An existing file is left untouched and no event is posted.
                            if(dbFile.exists()) {
                                Toast.makeText(getActivity(), R.string.err_db_already_exists, Toast.LENGTH_SHORT).show();
                            } else {
                                try {
                                    // GameDB.openFromFile is the only call made on the new path
                                    // before the success event. The handle is closed at once,
                                    // because only the file is kept.
                                    GameDB database = GameDB.openFromFile(dbFile);
                                    database.close();

                                    // The event is posted only after the close succeeds, so
                                    // listeners never see a database that failed to open.
                                    CommonApplication.Companion.getEventBus().post(new NewDatabaseCreatedEvent());
                                    Toast.makeText(getActivity(), R.string.db_created, Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(), R.string.err_internal, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        // When the field gains focus, the dialog window is set to keep the soft keyboard visible,
        // so the user can type without tapping first.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    Intrinsics.checkExpressionValueIsNotNull(dialog, "dialog");
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        Intrinsics.checkExpressionValueIsNotNull(dialog, "dialog");
        return dialog;
    }

    /**
     * Static shortcut that delegates to the Companion factory.
     */
    public static final CreateNewDatabaseFragment newInstance() {
        return Companion.newInstance();
    }

    public static final class Companion {
        private Companion() {
        }

        public final CreateNewDatabaseFragment newInstance() {
            return new CreateNewDatabaseFragment();
        }
    }
}
