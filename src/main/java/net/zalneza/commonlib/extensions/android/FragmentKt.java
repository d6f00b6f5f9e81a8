package net.zalneza.commonlib.extensions.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class FragmentKt {

    /**
     * Replaces any existing arguments with a fresh Bundle filled by func, and returns the same
     * fragment so calls can be chained.
     */
    public static final <TFragment extends Fragment> TFragment withArguments(final TFragment fragment,
                                                                             final Function1<? super Bundle, Unit> func) {
        Intrinsics.checkParameterIsNotNull(fragment, "receiver$0");
        Intrinsics.checkParameterIsNotNull(func, "func");
        final Bundle arguments = new Bundle();
        func.invoke(arguments);
        fragment.setArguments(arguments);
        return fragment;
    }

}
