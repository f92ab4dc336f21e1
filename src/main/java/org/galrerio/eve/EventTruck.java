/*
 * An in-process event bus keyed by namespace strings. Listeners implement EventTunnel and register
 * per namespace. postDirect delivers an event only to the current listeners, while postWithStack
 * stores the bundle when nobody is listening so that sendStackedEvents can replay it later. Each
 * delivery runs on the caller's thread, on the main looper, or on a new thread, as chosen by
 * ThreadMode. All public methods synchronize on the singleton, and listener lists are copied
 * before delivery so handlers can register or unregister from inside a callback.
 */
package org.galrerio.eve;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventTruck {

    public static final String KEY_EVENT_TYPE = "type";
    public static final String KEY_EVENT_DATA = "data";

    private static EventTruck instance;

    // Register - UnRegister - Callers
    private HashMap<String, List<Bundle>> stackedEventData = new HashMap<>();
    /**
     * Maps each namespace to its listeners; the contains check in register keeps each listener at
     * most once per namespace.
     */
    private HashMap<String, List<EventTunnel>> registeredPlaces = new HashMap<>();

    public static EventTruck getInstance() {
        if (instance == null) {
            instance = new EventTruck();
        }
        return instance;
    }

    /**
     * Packs a type and data string under the two public keys; the bus itself never reads these
     * keys.
     */
    public static Bundle construct(String type, String data) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_EVENT_TYPE, type);
        bundle.putString(KEY_EVENT_DATA, data);
        return bundle;
    }

    private Handler mainHandler;

    private EventTruck() {
        // Bound to the main looper rather than the current thread, so MAIN delivery works
        // whichever thread first calls getInstance.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public synchronized void register(String[] eventNamespaces, EventTunnel place) {
        for (String eventNameSpace : eventNamespaces) {
            register(eventNameSpace, place);
        }
    }

    public synchronized void register(String eventNameSpace, EventTunnel place) {
        List<EventTunnel> placesOfThisNameSpace = registeredPlaces.get(eventNameSpace);
        if (placesOfThisNameSpace == null) {
            placesOfThisNameSpace = new ArrayList<>();
        }
        if (!placesOfThisNameSpace.contains(place)) {
            placesOfThisNameSpace.add(place);
        }
        registeredPlaces.put(eventNameSpace, placesOfThisNameSpace);
    }

    public synchronized void unregister(String[] eventNamespaces, EventTunnel place) {
        for (String eventNameSpace : eventNamespaces) {
            unregister(eventNameSpace, place);
        }
    }

    public synchronized void unregister(String eventNameSpace, EventTunnel place) {
        List<EventTunnel> placesOfThisNameSpace = registeredPlaces.get(eventNameSpace);
        // An emptied list stays in the map; postWithStack treats an empty list the same as no
        // entry.
        if (placesOfThisNameSpace != null) {
            placesOfThisNameSpace.remove(place);
        }
    }

    public synchronized void postDirect(String eventNameSpace, Bundle data) {
        postDirect(eventNameSpace, data, ThreadMode.POSTING);
    }

    /**
     * With no listeners the event is simply dropped, unlike postWithStack.
     */
    public synchronized void postDirect(String eventNameSpace, Bundle data, ThreadMode threadMode) {
        List<EventTunnel> placesOfThisNameSpace = registeredPlaces.get(eventNameSpace);

        if (placesOfThisNameSpace != null) {
            // Iterates over a copy, so a handler that unregisters itself during POSTING delivery
            // does not disturb the loop.
            for (EventTunnel place : new ArrayList<>(placesOfThisNameSpace)) {
                throwEventWithThreadMode(eventNameSpace, place, data, threadMode);
            }
        }
    }

    // Send - Stacked - Events
    public synchronized void postWithStack(String eventNameSpace, Bundle data) {
        postWithStack(eventNameSpace, data, ThreadMode.POSTING);
    }

    public synchronized void postWithStack(String eventNameSpace, Bundle data, ThreadMode threadMode) {
        List<EventTunnel> callers = registeredPlaces.get(eventNameSpace);
        if (callers == null || callers.size() == 0) {
            putToStack(eventNameSpace, data);
        } else {
            for (EventTunnel place : new ArrayList<>(callers)) {
                throwEventWithThreadMode(eventNameSpace, place, data, threadMode);
            }
        }
    }

    private synchronized void throwEventWithThreadMode(final String eventNameSpace, final EventTunnel place, final Bundle data, ThreadMode threadMode) {
        if (place == null) {
            // A null listener is only detected here, at delivery time, rather than when it is
            // registered.
            throw new IllegalStateException("EventTunnel Must NOT be null");
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                place.onHandleEvent(eventNameSpace, data);
            }
        };
        // MAIN and BACKGROUND return before the handler runs; POSTING runs it while the bus lock
        // is still held.
        switch (threadMode) {
            case MAIN:
                mainHandler.post(runnable);
                break;
            case POSTING:
                place.onHandleEvent(eventNameSpace, data);
                break;
            case BACKGROUND:
                // Each delivery gets a new thread, so BACKGROUND handlers have no ordering among
                // themselves.
                Thread thread = new Thread(runnable);
                thread.start();
                break;
        }
    }

    private synchronized void putToStack(String eventNameSpace, Bundle data) {
        List<Bundle> dataStack = stackedEventData.get(eventNameSpace);
        if (dataStack == null) {
            dataStack = new ArrayList<>();
        }
        // Bundles pile up in posting order with no limit until they are flushed.
        dataStack.add(data);
        stackedEventData.put(eventNameSpace, dataStack);
    }

    // Flush - Stacked - Events
    public synchronized void sendStackedEvents(String[] eventNameSpaces) {
        sendStackedEvents(eventNameSpaces, ThreadMode.POSTING);
    }

    public synchronized void sendStackedEvents(String[] eventNameSpaces, ThreadMode threadMode) {
        for (String eventNameSpace : eventNameSpaces) {
            sendStackedEvents(eventNameSpace, threadMode);
        }
    }

    public synchronized void sendStackedEvents(String eventNameSpace) {
        sendStackedEvents(eventNameSpace, ThreadMode.POSTING);
    }

    public synchronized void sendStackedEvents(String eventNameSpace, ThreadMode threadMode) {
        // A copy taken once, so every tunnel gets each stacked event while delivered ones are
        // removed from the stack
        List<Bundle> dataStack = stackedEventData.containsKey(eventNameSpace) ? new ArrayList<>(stackedEventData.get(eventNameSpace)) : null;
        List<EventTunnel> callers = registeredPlaces.get(eventNameSpace);
        // When no listener is registered the stack is left as it is for a later flush.
        if (callers != null) {
            for (EventTunnel place : new ArrayList<>(callers)) {
                if (dataStack != null) {
                    // With listeners A and B and stacked e1 and e2, A gets e1 then e2 and both are
                    // removed; B still gets e1 and e2 from the copy.
                    for (Bundle data : dataStack) {
                        throwEventWithThreadMode(eventNameSpace, place, data, threadMode);
                        removeFromStack(eventNameSpace, data);
                    }
                }
            }
        }
    }

    private synchronized void removeFromStack(String eventNameSpace, Bundle data) {
        List<Bundle> dataStack = stackedEventData.get(eventNameSpace);
        if (dataStack != null) {
            // Bundle does not override equals, so this removes that exact instance; the list
            // itself stays in the map even when empty.
            dataStack.remove(data);
        }
    }

}
