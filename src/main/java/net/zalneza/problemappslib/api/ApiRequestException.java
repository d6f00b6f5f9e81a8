/*
 * An unchecked exception that carries only a message.
 */
package net.zalneza.problemappslib.api;

public class ApiRequestException extends RuntimeException {

    public ApiRequestException(String detailMessage) {
        super(detailMessage);
    }

}
