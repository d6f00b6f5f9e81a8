package zalneza.games.ego.client;

import zalneza.games.ego.R;

/**
 * Why a connection to the server failed or ended, with the text shown to the user.
 */
public enum IgsError {
    CONNECTION_FAILED(R.string.err_igs_connection_failed),
    DISCONNECTED(R.string.err_igs_disconnected),
    ACCOUNT_BANNED(R.string.err_igs_account_banned),
    AUTH_FAILED(R.string.err_igs_auth_failed);

    private final int messageResId;

    private IgsError(int messageResId) {
        this.messageResId = messageResId;
    }

    public final int getMessageResId() {
        return messageResId;
    }
}
