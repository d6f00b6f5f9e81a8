/*
 * Moves client event delivery from the socket threads onto the thread that owns the Handler. Each
 * event is wrapped in an IgsEvent and sent as a Message. handleMessage then unwraps it and runs
 * the base dispatch, so listeners are called on that thread. Connect errors are reposted the same
 * way.
 */
package zalneza.games.ego.client;

import android.os.Handler;
import android.os.Message;

public class AndroidIgsClient extends IgsClient {
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the client, so the
     * client must be built on a thread with a Looper, such as the main thread.
     */
    private Handler _handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            IgsEvent ev = (IgsEvent) msg.obj;
            AndroidIgsClient.super.fireEvent(ev.eventType, ev.params);
        }
    };

    public AndroidIgsClient(String appId) {
        super(appId);
    }

    @Override
    protected void fireEvent(IgsEventType eventType, Object... params) {
        // The message code 0 is never checked; the event is carried in msg.obj.
        Message.obtain(_handler, 0, new IgsEvent(eventType, params)).sendToTarget();
    }

    // Connection errors come from the socket thread; the listeners touch views, so they run on the handler's thread.
    @Override
    public void fireOnConnectError(final IgsError error) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                AndroidIgsClient.super.fireOnConnectError(error);
            }
        });
    }

    /**
     * Keeps an event type and its parameters together so they travel as one Message object.
     */
    private final class IgsEvent {
        public IgsEventType eventType;
        public Object[] params;

        public IgsEvent(IgsEventType eventType, Object[] params) {
            this.eventType = eventType;
            this.params = params;
        }
    }
}
