/*
 * Groups two checked exception types: one holds an IabResult whose message becomes the exception
 * message, the other holds only a plain message.
 */
package net.zalneza.commonlib;

import net.zalneza.commonlib.billing.iab.IabResult;

public final class Exceptions {
	public static class IException extends Exception {
	    IabResult error;

	    public IException(IabResult result) {
	        this(result, null);
	    }
	    public IException(int response, String message) {
	        this(new IabResult(response, message));
	    }
	    public IException(IabResult result, Exception e) {
	        // result must be non-null because its message is read here; the int and String
	        // constructors build one first.
	        super(result.getMessage(), e);
	        error = result;
	    }
	    public IException(int response, String message, Exception e) {
	        this(new IabResult(response, message), e);
	    }
	    public IabResult getError() {
	        return error;
	    }
	}
	
	public static class IAIPException extends Exception {
	    public IAIPException(String message) {
	    	super(message);
	    }
	}
}
