/*
 * Callbacks for a download, each keyed by its long id: progress, error and completion.
 */
package zalneza.games.ego.services;

import java.util.EventListener;

public interface DownloadServiceListener extends EventListener {
    public void onProgressUpdate(long id, double progress);

    public void onError(long id);

    public void onComplete(long id);
}
