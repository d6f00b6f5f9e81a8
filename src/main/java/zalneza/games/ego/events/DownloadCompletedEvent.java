/*
 * Declares an empty final marker class that carries no data.
 */
package zalneza.games.ego.events;

public final class DownloadCompletedEvent {
}
