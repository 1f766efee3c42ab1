package app.util;

import java.io.Serializable;

// Receives typed events and reset notifications.
public interface EventListener {
    public void onReset();
    /**
     * type picks the kind of event; data may be any Serializable value.
     */
    public void onEvent(int type, Serializable data);
}
