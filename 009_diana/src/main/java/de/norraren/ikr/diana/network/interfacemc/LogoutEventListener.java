package de.norraren.ikr.diana.network.interfacemc;

import java.util.EventListener;

/**
 * Das Interface für alle Listener, die auf Logout reagieren wollen
 */
public interface LogoutEventListener extends EventListener {

    /**
     * Called from logout of the backend the listener is registered with.
     */
    public void handleLogout();
}
