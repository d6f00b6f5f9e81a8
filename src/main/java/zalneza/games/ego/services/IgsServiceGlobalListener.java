/*
 * Single callback that delivers player statistics received from the IGS service.
 */
package zalneza.games.ego.services;

import zalneza.games.ego.client.models.PlayerStats;

public interface IgsServiceGlobalListener {
    void onPlayerStatsReceived(PlayerStats stats);
}
