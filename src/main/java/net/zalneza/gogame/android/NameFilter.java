package net.zalneza.gogame.android;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps typed names usable as file names: drops path separators, the characters that file
 * systems reject (: * ? " < > |) and control characters.
 */
public final class NameFilter implements InputFilter {

    public static final Factory inputFilter = new Factory();

    public static final class Factory {
        private Factory() {
        }

        public InputFilter create() {
            return new NameFilter();
        }
    }

    private static boolean isAllowed(char c) {
        return c >= ' ' && "/\\:*?\"<>|".indexOf(c) < 0;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = null;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (isAllowed(c)) {
                if (kept != null)
                    kept.append(c);
            } else if (kept == null) {
                kept = new StringBuilder(source.subSequence(start, i));
            }
        }
        // null keeps the source unchanged
        return kept;
    }
}
