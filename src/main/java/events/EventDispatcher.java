package events;

import com.badlogic.gdx.utils.SnapshotArray;

/** Simple event dispatcher that hands every dispatched payload to all registered listeners. */
public class EventDispatcher {
    public SnapshotArray listeners = new SnapshotArray<>();

    /** Add a listener to the notification list */
    public void addListener (final EventListener listener) {
        // Duplicates are not rejected; a listener added twice gets each payload twice.
        listeners.add(listener);
    }

    /** Broadcast payload to all listeners */
    public void dispatch (final Object payload) {
        // begin() snapshots the array so listeners may add or remove listeners mid-dispatch; end()
        // releases it.
        final Object[] items = listeners.begin();
        for (int i = 0, n = listeners.size; i < n; i++) {
            ((EventListener) items[i]).onEvent(this, payload);
        }
        listeners.end();
    }

    /** Remove a listener from the notification list */
    public void removeListener (final EventListener listener) {
        // Matches by identity, not equals(), and removes only the first occurrence.
        listeners.removeValue(listener, true);
    }

    /** Remove all listeners */
    public void clear () {
        listeners.clear();
    }
}
