/*
 * Orders documents with String.compareTo on their names, which is case-sensitive and not numeric:
 * p10.sgf sorts before p2.sgf.
 */
package net.zalneza.gogame.android.solver;

import android.support.v4.provider.DocumentFile;

import java.util.Comparator;

final class NameComparator implements Comparator<DocumentFile> {
    public static final NameComparator BY_NAME = new NameComparator();

    @Override
    public int compare(DocumentFile lhs, DocumentFile rhs) {
        String lhsName = lhs.getName();
        String rhsName = rhs.getName();
        return lhsName.compareTo(rhsName);
    }
}
