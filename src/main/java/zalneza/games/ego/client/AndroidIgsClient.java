package zalneza.games.ego.client;

import android.os.Handler;
import android.os.Message;

public class AndroidIgsClient extends IgsClient {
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
        Message.obtain(_handler, 0, new IgsEvent(eventType, params)).sendToTarget();
    }

    private final class IgsEvent {
        public IgsEventType eventType;
        public Object[] params;

        public IgsEvent(IgsEventType eventType, Object[] params) {
            this.eventType = eventType;
            this.params = params;
        }
    }
}
