/*
 * Empty marker that CreateNewDatabaseFragment posts on the app event bus after creating a
 * database.
 */
package zalneza.games.ego.events;

public final class NewDatabaseCreatedEvent {
}
