/*
 * Wraps a billing response code with a readable message. Code 0 is success and any other value is
 * failure. The constructor appends the helper's description of the code to a non-blank message.
 */
package net.zalneza.commonlib.billing.iab;

public final class IabResult {

	private String message;
	private final int responseCode;

	public final int getResponseCode() {
		return this.responseCode;
	}

	public final String getMessage() {
		return this.message;
	}

	public final boolean isSuccess() {
		return this.responseCode == 0;
	}

	public final boolean isFailure() {
		return !this.isSuccess();
	}

	@Override
	public String toString() {
		// Shows only the message, which already contains the code's description.
		return "IabResult: " + this.message;
	}

	public IabResult(int responseCode, String message) {
		this.responseCode = responseCode;
		// a blank message is replaced by the description of the response code
		if (message != null && message.trim().length() != 0) {
			this.message = message + " (response: " + BillingHelper.Companion.getResponseDesc(this.responseCode) + ")";
		} else {
			this.message = BillingHelper.Companion.getResponseDesc(this.responseCode);
		}
	}
}
