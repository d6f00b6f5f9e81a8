/*
 * Formats byte counts for display and hands out the file-name input filter. formatFileSize divides
 * by 1024 until the value drops below 1024 or the units run out, and fileNameFilter returns a new
 * NameFilter each call.
 */
package net.zalneza.gogame.android.util;

import android.text.InputFilter;

import java.util.Locale;

import net.zalneza.gogame.android.NameFilter;

public final class FileUtils {

    private FileUtils() {
    }

    /** Sizes in 1024 steps with one decimal from KB up: 512 gives "512 B", 1536 gives "1.5 KB". */
    public static String formatFileSize(long size) {
        if (size < 1024)
            return size + " B";
        String[] units = { "KB", "MB", "GB", "TB" };
        double value = size;
        int unit = -1;
        // The loop stops at TB, so larger sizes show above 1024 TB. For example, 1048576 becomes
        // 1024 KB, then 1 MB, which prints as "1.0 MB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    public static InputFilter fileNameFilter() {
        return NameFilter.inputFilter.create();
    }
}
