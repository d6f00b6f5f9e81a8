/*
 * Plain holder for one kibitz line. Nothing here parses it, so callers fill the fields before
 * toString prints them.
 */
package zalneza.games.ego.client.models;

public final class KibitzMessage {

    public int gameNumber;
    public String name;
    public String rank;
    public String message;


    public KibitzMessage() {
    }


    @Override
    public String toString() {
        return "(" + gameNumber + ") " + name + " [" + rank + "]: " + message;
    }

}
