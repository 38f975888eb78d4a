/*
 * Checks that the shared EventBus singleton delivers a broadcast event to a subscriber of that
 * event's class, and stops delivering once the subscriber is unsubscribed. Delivery happens on
 * another thread, so latches wait for it. A second subscription, to a different event class, acts
 * as an ordering barrier before the test asserts that only the first screen event was recorded.
 */
package app.connectivity.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.events.EventSubscriber;

import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.OMShutdownEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    @Test
    public void broadcastReachesSubscriberUntilUnsubscribed() throws Exception {
        EventBus bus = EventBus.getInstance();
        // CopyOnWriteArrayList because the bus thread adds entries while the test thread reads
        // them.
        final List<Boolean> received = new CopyOnWriteArrayList<>();
        final CountDownLatch first = new CountDownLatch(1);
        EventSubscriber<OMScreenEvent> screen = new EventSubscriber<OMScreenEvent>() {
            @Override
            public void onEvent(OMScreenEvent event) {
                received.add(event.isScreenOn());
                first.countDown();
            }
        };
        bus.subscribe(OMScreenEvent.class, screen);

        bus.broadcast(new OMScreenEvent(true));
        // Wait for the first delivery before unsubscribing; otherwise the unsubscribe could win
        // the race and the list would stay empty.
        assertTrue(first.await(5, TimeUnit.SECONDS));

        bus.unsubscribe(screen);
        bus.broadcast(new OMScreenEvent(false));
        // The bus thread delivers in order, so once this later event arrives the earlier one
        // would have been delivered too.
        final CountDownLatch barrier = new CountDownLatch(1);
        bus.subscribe(OMShutdownEvent.class, new EventSubscriber<OMShutdownEvent>() {
            @Override
            public void onEvent(OMShutdownEvent event) {
                barrier.countDown();
            }
        });
        bus.broadcast(new OMShutdownEvent());
        assertTrue(barrier.await(5, TimeUnit.SECONDS));

        // Exactly one entry, and that entry true, means the screen-on event arrived and the later
        // screen-off event did not.
        assertEquals(1, received.size());
        assertTrue(received.get(0));
    }
}
