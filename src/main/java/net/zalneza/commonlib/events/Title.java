/*
 * Carries a single text value, exposed read-only through getText.
 */
package net.zalneza.commonlib.events;

public final class Title {

    private String text;

    public final String getText() {
        return this.text;
    }
}
