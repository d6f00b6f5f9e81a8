/*
 * Holds one tell parsed from an IGS line; extract splits the line at its first colon into sender
 * and text.
 */
package zalneza.games.ego.client.models;

public final class ChatMessage {

    public String senderName;
    public String content;


    ///////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////

    /** Extract message info from the IGS string. */
    public static ChatMessage extract(String igsLine) {

        ChatMessage entry = new ChatMessage();
        // Drops the first character and the one just before the colon, so "*bob*: hi" gives sender
        // "bob" and content "hi".
        entry.senderName = igsLine.substring(1, igsLine.indexOf(':') - 1);
        entry.content = igsLine.substring(igsLine.indexOf(':') + 2);

        return entry;
    }


    @Override
    public String toString() {
        return "[Tell] " + senderName + ": " + content;
    }

}
