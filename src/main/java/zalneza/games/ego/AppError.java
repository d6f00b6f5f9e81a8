/*
 * Enumerates application errors, each pairing a numeric code with a string resource id for its
 * user message; ASSETS_DATABASE_ALREADY_LOADING carries a message id of 0.
 */
package zalneza.games.ego;

public enum AppError {
    INTERNAL(0, R.string.err_internal),

    ASSET_NOT_FOUND(1, R.string.err_internal),

    ASSETS_DATABASE_COPY_ERROR(1000, R.string.err_internal),
    ASSETS_DATABASE_ALREADY_LOADING(1001, 0);

    private final int code;
    private final int messageResId;

    private AppError(int code, int messageResId) {
        this.code = code;
        this.messageResId = messageResId;
    }

    public final int getCode() {
        return code;
    }

    public final int getMessageResId() {
        return messageResId;
    }
}
