/*
 * Pads s on the right with c up to length n, so ("ab", '.', 4) gives "ab.."; a string of n or more
 * characters comes back unchanged.
 */
package net.zalneza.gogame.util;

public class StringPadder {

    public static String padRight(String s, char c, int n) {
        if (n <= s.length()) return s;
        StringBuilder sb = new StringBuilder(s);
        for (int i = s.length(); i < n; i++)
            sb.append(c);
        return sb.toString();
    }

}
