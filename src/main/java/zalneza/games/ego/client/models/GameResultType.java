/*
 * Kinds of game outcome; GameResult chooses its summary sentence by them.
 */
package zalneza.games.ego.client.models;

public enum GameResultType {

    POINTS, RESIGN, TIME, FORFEIT, ADJOURNED, UNKNOWN
}
