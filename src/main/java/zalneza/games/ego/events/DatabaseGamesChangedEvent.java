/*
 * Declares an empty final marker class with no fields or methods.
 */
package zalneza.games.ego.events;

public final class DatabaseGamesChangedEvent {
}
