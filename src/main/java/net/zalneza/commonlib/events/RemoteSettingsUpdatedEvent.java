/*
 * Empty event posted on the application event bus after remote settings are stored.
 */
package net.zalneza.commonlib.events;

public final class RemoteSettingsUpdatedEvent {

}
