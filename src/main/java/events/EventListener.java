package events;

/** Implement this to be informed of the payloads dispatched by an EventDispatcher. */
public interface EventListener {
    /**
     * Receives the sending dispatcher, so one listener can serve several dispatchers.
     */
    void onEvent(EventDispatcher dispatcher, Object object);
}
