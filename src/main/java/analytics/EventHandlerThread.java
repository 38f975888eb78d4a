/*
 * Base for a HandlerThread that processes OMEvent objects one at a time on its own looper. start
 * launches the thread and then creates a Handler on that looper. enqueueEvent wraps each event in
 * a message with code 3009, and the callback unwraps it and calls the subclass's onEvent. Posting
 * before the handler exists returns false.
 */
package analytics;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.util.Logger2;

import com.sollevel.events.OMEvent;

public abstract class EventHandlerThread extends HandlerThread {
    /**
     * Because this is static, all subclasses share the name given to the most recent constructor.
     */
    protected static String tag;
    protected Handler handler;

    public EventHandlerThread(String name) {
        super(name);
        tag = name;
    }

    @Override
    public void start() {
        // guard against restart of thread
        if (super.isAlive()) {
            return;
        }

        Logger2.i(tag, String.format("%s started...", getName()));
        super.start();
        // getLooper waits until the new thread's looper exists, so the handler is bound to this
        // thread.
        createHandler();
    }

    private void dispatchEvent(OMEvent event) {
        if (event == null) {
            return;
        }
        onEvent(event);
    }

    protected abstract void onEvent(OMEvent event);

    /**
     * Creates the handler that runs on this thread's looper.
     */
    private synchronized void createHandler() {
        handler = new Handler(getLooper(), new HandlerCallback());
    }

    public boolean postEvent(OMEvent event) {
        return enqueueEvent(event, 0);
    }

    boolean enqueueEvent(OMEvent msg, long delayMillis) {
        boolean success = true;

        // When calling on other threads (not Main), handler may not exist yet
        // so need to guard against NPE
        if (handler == null) {
            Logger2.e(tag, "posting event on handler that does not exist");
            return false;
        }

        // 3009 marks an event to be dispatched to onEvent
        Message message = Message.obtain(handler, 3009, msg);
        // A delay of zero or less sends the message at once.
        if (delayMillis > 0) {
            success = handler.sendMessageDelayed(message, delayMillis);
        } else {
            success = handler.sendMessage(message);
        }
        return success;
    }

    private class HandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message what) {
            OMEvent event = null;

            Object obj = what.obj;
            if (obj == null) {
                Logger2.i(tag, "received null StateMachineEvent");
                // Returning false leaves the message to the Handler's own handleMessage.
                return false;
            }

            if (obj instanceof OMEvent) {
                event = (OMEvent) obj;
            } else {
                Logger2.e(tag, "received unidentified Event object");
            }

            switch (what.what) {
                case 3009:
                    dispatchEvent(event);
                    break;

                default:
                    break;
            }

            return true;
        }
    }
}
