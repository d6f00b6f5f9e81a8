/*
 * Collects IGS login details, stores them in the default shared preferences, and runs a login
 * through a bound IgsService. onStart starts and binds the service, the ServiceConnection
 * registers this activity as its connection listener, and onStop unregisters and unbinds. A
 * connect tap checks the fields, saves the details, shows a cancellable progress dialog and calls
 * connect; onConnect or onConnectionClosed then ends the attempt. _waitingConnection, which is
 * kept across recreation, marks a pending login. With a login pending, a live session opens
 * IgsRoomActivity; with none pending, a session found on returning here is dropped.
 */
package zalneza.games.ego.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

import zalneza.games.ego.R;
import zalneza.games.ego.client.IgsConnectionListener;
import zalneza.games.ego.client.IgsError;
import zalneza.games.ego.services.IgsService;

import net.zalneza.gogame.android.activities.BaseActivity2;

public final class IgsLoginActivity extends BaseActivity2 implements View.OnClickListener, IgsConnectionListener {

    private static final String TAG = IgsLoginActivity.class.getSimpleName();
    /**
     * Opened by the create-account button through an ACTION_VIEW intent, so whichever app handles
     * this URI shows the page.
     */
    private static final String IGS_REGISTRATION_URI = "http://www.pandanet-igs.com/igs_users/register";

    public static final Companion Companion = new Companion();

    /**
     * True from onServiceConnected until onStop or onServiceDisconnected; onClick, onStop,
     * onResume and checkClientConnected all check it before using _service.
     */
    private boolean _bound = false;
    /**
     * Set only after connect returns without throwing. onConnect and checkClientConnected clear
     * it, and onSaveInstanceState saves it so a recreated activity still knows a login is pending.
     */
    private boolean _waitingConnection = false;
    // Set when the user cancels the connection dialog, so the pending connection is dropped
    private boolean _preventConnection = false;
    /**
     * Null until the first bind and not cleared on unbind, which is why onConnect and onResume
     * null-check it.
     */
    private IgsService _service = null;
    private EditText _usernameEdit;
    private EditText _passwordEdit;
    private CheckBox _saveLoginDataChk;
    private Button _connectBtn;
    /**
     * Holds the dialog of the latest attempt and stays set after it is dismissed; it is null
     * before the first attempt, which is why both callbacks check it.
     */
    private ProgressDialog _progressDialog;

    private final ServiceConnection _connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            _bound = true;
            // A binder of any other type would throw ClassCastException at this cast.
            IgsService.LocalBinder binder = (IgsService.LocalBinder) service;
            _service = binder.getService();
            // Rebinding after onStop completes only after onResume, so its drop of a live session
            // is done here too.
            if (!_waitingConnection && _service.isConnected())
                _service.disconnect();
            // Paired with removeConnectionListener in onStop. checkClientConnected then handles a
            // pending login that connected while this activity was unbound and so never got
            // onConnect.
            _service.addConnectionListener(IgsLoginActivity.this);
            checkClientConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            _bound = false;
        }
    };

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void showToast(int messageResId) {
        Toast.makeText(this, messageResId, Toast.LENGTH_SHORT).show();
    }

    private void showInfoDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_igs_connect);

        _usernameEdit = (EditText) findViewById(R.id.txt_igs_username);
        _passwordEdit = (EditText) findViewById(R.id.txt_igs_password);
        _saveLoginDataChk = (CheckBox) findViewById(R.id.chk_igs_remember);
        _connectBtn = (Button) findViewById(R.id.btn_igs_connect);
        Button btnCreateAccount = (Button) findViewById(R.id.btn_igs_createaccount);

        // onClick removes igsPassword when the remember box is unchecked. A non-empty stored
        // password therefore means the box was checked at the last save, so it is restored as
        // checked.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        _usernameEdit.setText(preferences.getString("igsUsername", ""));
        String savedPassword = preferences.getString("igsPassword", "");
        _passwordEdit.setText(savedPassword);
        if (!savedPassword.isEmpty())
            _saveLoginDataChk.setChecked(true);

        _connectBtn.setOnClickListener(this);
        btnCreateAccount.setOnClickListener(this);

        // Restores a pending login so checkClientConnected can still open the room screen after
        // recreation.
        if (savedInstanceState != null) {
            _waitingConnection = savedInstanceState.getBoolean("waitingConn", false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, IgsService.class);
        // A started service keeps running after unbindService, unlike a service that is only
        // bound.
        if (!_bound) {
            startService(intent);
            bindService(intent, _connection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning here with a live session and no login pending means the user left the room
        // screens, so the session is dropped (on bind, when the service is not bound yet). A
        // pending login is kept.
        if (!_waitingConnection && _bound && _service != null && _service.isConnected()) {
            _service.disconnect();
        }
        // When the service is already bound, a login that finished while this activity was paused
        // is handed on here.
        checkClientConnected();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The listener is removed before unbinding, so connection callbacks no longer reach a
        // stopped activity. A login still in flight then completes unseen and is picked up by
        // checkClientConnected on the next bind.
        if (_bound) {
            Log.i(TAG, "Unbind IGS service");
            _service.removeConnectionListener(this);
            unbindService(_connection);
            _bound = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can restore it if the activity is recreated.
        outState.putBoolean("waitingConn", _waitingConnection);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_igs_connect) {
            // A tap before the service is bound does nothing.
            if (!_bound)
                return;
            String username = _usernameEdit.getText().toString();
            String password = _passwordEdit.getText().toString();

            // Only empty fields are rejected. When both are empty, the username message wins
            // because it is checked first.
            if (username.isEmpty()) {
                showToast(R.string.err_nickname_short);
            } else if (password.isEmpty()) {
                showToast(R.string.err_password_short);
            } else {
                // Save username, and password if the user asked to remember it:
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor editor = prefs.edit().putString("igsUsername", username);
                if (_saveLoginDataChk.isChecked())
                    editor.putString("igsPassword", password);
                else
                    editor.remove("igsPassword");
                // apply writes the preferences asynchronously, so the connect call below does not
                // wait on disk.
                editor.apply();

                // Connect to IGS server:
                _progressDialog = ProgressDialog.show(this, "", getString(R.string.connection_in_progress), true);
                _progressDialog.setCancelable(true);
                _progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // The flag also makes onConnect close a session that still arrives after
                        // the cancel.
                        _service.disconnect();
                        _preventConnection = true;
                    }
                });
                try {
                    // A cancelled attempt never connects (disconnect drops its listeners), so its flag must not drop this one.
                    _preventConnection = false;
                    _service.connect(username, password);
                    // If connect throws, this line is skipped. The flag stays false and the dialog
                    // is dismissed in the catch block.
                    _waitingConnection = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    _progressDialog.dismiss();
                    showToast(getString(R.string.err_occurred, e.getMessage()));
                }
            }
        } else if (id == R.id.btn_igs_createaccount) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(IGS_REGISTRATION_URI)));
        }
    }

    @Override
    public void onConnect() {
        if (_progressDialog != null)
            _progressDialog.dismiss();

        _connectBtn.setEnabled(true);
        _waitingConnection = false;

        // A cancel set _preventConnection, so the session that connected anyway is closed instead
        // of opening the rooms. The flag is then reset for the next attempt.
        if (_preventConnection) {
            if (_service != null)
                _service.disconnect();
            _preventConnection = false;
        } else {
            startRoomActivity();
        }
    }

    @Override
    public void onConnectionClosed(final IgsError error) {
        _connectBtn.setEnabled(true);
        if (_progressDialog != null) {
            // The listener is attached before dismiss so the error dialog appears only after the
            // progress dialog is gone. Without a progress dialog, no error dialog is shown at all.
            _progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    showInfoDialog(getString(R.string.err_dialog_title), getString(error.getMessageResId()));
                }
            });
        }
        if (_progressDialog != null) {
            _progressDialog.dismiss();
        }
    }

    private void startRoomActivity() {
        Intent i = new Intent(this, IgsRoomActivity.class);
        startActivity(i);
    }

    private void checkClientConnected() {
        // Clearing the flag before starting the activity stops a later onResume or rebind from
        // opening the room screen a second time.
        if (_waitingConnection && _bound && _service.isConnected()) {
            _waitingConnection = false;
            startRoomActivity();
        }
    }

    /**
     * Has only a private constructor, so the static Companion field holds its only instance.
     */
    public static final class Companion {
        private Companion() {
        }
    }

}
