/*
 * An empty marker class with no fields or behaviour of its own.
 */
package net.zalneza.commonlib.events;

public final class LoadingEvent {

}
