/*
 * Callbacks keyed by pack sku: one reports a problem's solved flag by index, two take a pack id.
 */
package net.zalneza.gogame.android.solver;

public abstract interface ProblemStatusListener {

    public abstract void onProblemStatusChanged(String sku, int problemIdx, boolean solved);

    public abstract boolean[] requestProblemStatuses(String packSku, int packId);

    public abstract void requestUpdateLastProblem(String packSku, int packId);
}
