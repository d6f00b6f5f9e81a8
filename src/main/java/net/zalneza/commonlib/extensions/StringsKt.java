/*
 * Builds random strings by drawing each character independently from allowedChars using the given
 * Random; for example, length 3 with "ab" might yield "bab".
 */
package net.zalneza.commonlib.extensions;

import java.util.Random;

import kotlin.jvm.internal.Intrinsics;

public final class StringsKt {

    public static final String randomString(final Random random, final int length, final String allowedChars) {
        Intrinsics.checkParameterIsNotNull(random, "receiver$0");
        Intrinsics.checkParameterIsNotNull(allowedChars, "allowedChars");
        final StringBuilder stringBuilder = new StringBuilder(length);
        int i = 0;
        while (i < length) {
            // With an empty allowedChars and a positive length, nextInt(0) throws
            // IllegalArgumentException; a length of 0 returns an empty string without touching
            // Random.
            stringBuilder.append(allowedChars.charAt(random.nextInt(allowedChars.length())));
            ++i;
        }
        String string = stringBuilder.toString();
        Intrinsics.checkExpressionValueIsNotNull(string, "builder.toString()");
        return string;
    }

}
