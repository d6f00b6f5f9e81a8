/*
 * A marker type that bounds the problem type ProblemCursorLoader loads.
 */
package net.zalneza.problemappslib;

public interface Problem {
}
