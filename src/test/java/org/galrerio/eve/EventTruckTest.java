/*
 * Robolectric tests for EventTruck, a singleton that delivers Bundle events to EventTunnel objects
 * registered under name strings. They cover direct posts to one name, events stacked until
 * sendStackedEvents delivers them to the tunnels registered by then, a tunnel unregistering itself
 * while it handles an event, and delivery on the main looper or on another thread. Recorder
 * tunnels note what they received, on which thread, and release a latch so a test can wait for
 * background delivery.
 */
package org.galrerio.eve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventTruckTest {

    /**
     * The instance is shared between tests, so each test uses its own event names to keep
     * registrations from another test out of the way.
     */
    private final EventTruck truck = EventTruck.getInstance();

    /**
     * Keeps "name:data" for each event, the thread that delivered it, and a latch that opens on
     * the first delivery.
     */
    private static class Recorder implements EventTunnel {
        final List<String> received = new ArrayList<>();
        Thread thread;
        final CountDownLatch latch = new CountDownLatch(1);

        @Override
        public void onHandleEvent(String eventNameSpace, Bundle eventData) {
            // EventTruck.construct("t", "1") yields a Bundle whose KEY_EVENT_DATA is "1", so this
            // records "direct.a:1".
            received.add(eventNameSpace + ":" + eventData.getString(EventTruck.KEY_EVENT_DATA));
            thread = Thread.currentThread();
            latch.countDown();
        }
    }

    @Test
    public void directPostReachesOnlyThatNameUntilUnregistered() {
        Recorder a = new Recorder();
        Recorder b = new Recorder();
        // Registering under an array of names and under a single name are both covered.
        truck.register(new String[]{"direct.a"}, a);
        truck.register("direct.b", b);
        truck.postDirect("direct.a", EventTruck.construct("t", "1"));
        assertEquals(List.of("direct.a:1"), a.received);
        assertEquals(List.of(), b.received);

        truck.unregister("direct.a", a);
        // After unregistering, "a" still holds just its first event.
        truck.postDirect("direct.a", EventTruck.construct("t", "2"));
        assertEquals(1, a.received.size());
    }

    @Test
    public void stackedEventWaitsForATunnelAndIsDeliveredOnce() {
        // Posted while no tunnel is registered, so the event is kept until sendStackedEvents.
        truck.postWithStack("stack", EventTruck.construct("t", "kept"));
        Recorder late = new Recorder();
        truck.register("stack", late);
        truck.sendStackedEvents(new String[]{"stack"});
        // A second send, here by single name after the array form, delivers nothing again, so a
        // stacked event is handed out only once.
        truck.sendStackedEvents("stack");
        assertEquals(List.of("stack:kept"), late.received);
    }

    @Test
    public void stackedEventsReachEveryTunnelAndATunnelMayLeaveInItsHandler() {
        truck.postWithStack("stack.shared", EventTruck.construct("t", "s"));
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        truck.register("stack.shared", first);
        truck.register("stack.shared", second);
        truck.sendStackedEvents("stack.shared");
        // The second tunnel registered under the name gets the stacked event too, not just the
        // first.
        assertEquals(List.of("stack.shared:s"), second.received);

        truck.register("leave", new EventTunnel() {
            @Override
            public void onHandleEvent(String eventNameSpace, Bundle eventData) {
                // Unregisters from inside its own handler, which changes the tunnel list while the
                // event is still being dispatched.
                truck.unregister(eventNameSpace, this);
            }
        });
        truck.register("leave", second);
        truck.postDirect("leave", EventTruck.construct("t", "l"));
        // Index 1, because index 0 already holds the stacked event. The tunnel after the one that
        // left still receives the post.
        assertEquals("leave:l", second.received.get(1));
    }

    @Test
    public void mainRunsOnTheMainLooperAndBackgroundOnAnotherThread() throws Exception {
        Recorder main = new Recorder();
        truck.register("mode.main", main);
        truck.postDirect("mode.main", EventTruck.construct("t", "m"), ThreadMode.MAIN);
        // A MAIN post is queued and not run during postDirect, so nothing has arrived until the
        // main looper is idled.
        assertTrue(main.received.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), main.thread);

        Recorder background = new Recorder();
        truck.register("mode.background", background);
        truck.postDirect("mode.background", EventTruck.construct("t", "b"), ThreadMode.BACKGROUND);
        // Waits up to 5 seconds for a thread that is not the main looper's to deliver the
        // background post.
        assertTrue(background.latch.await(5, TimeUnit.SECONDS));
        assertNotSame(Looper.getMainLooper().getThread(), background.thread);
    }
}
