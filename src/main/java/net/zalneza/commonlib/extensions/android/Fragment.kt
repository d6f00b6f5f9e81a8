/*
 * Lets a fragment be given its arguments in one chained call: the lambda fills a fresh Bundle,
 * which becomes the fragment's arguments, and the fragment is returned.
 */
package net.zalneza.commonlib.extensions.android

import android.os.Bundle
import android.support.v4.app.Fragment

fun <TFragment : Fragment> TFragment.withArguments(func: Bundle.() -> Unit): TFragment {
    val arguments = Bundle()
    arguments.func()
    // This replaces any arguments Bundle set earlier rather than merging into it.
    setArguments(arguments)
    return this
}

/** The same, with the fragment as the first argument. */
@JvmName("withArgumentsOf")
fun <TFragment : Fragment> withArguments(fragment: TFragment, func: Bundle.() -> Unit): TFragment =
    fragment.withArguments(func)
