/*
 * Callbacks for connection outcomes; onConnectionClosed receives the IgsError passed to
 * fireOnConnectError.
 */
package zalneza.games.ego.client;

public interface IgsConnectionListener {
    public void onConnect();
    public void onConnectionClosed(IgsError error);
}
