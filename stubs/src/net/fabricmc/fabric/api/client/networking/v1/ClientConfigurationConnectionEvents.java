/* Stand-in for Fabric API's configuration-phase connection events: DISCONNECT only. */
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

public final class ClientConfigurationConnectionEvents {

    public static final Event<Disconnect> DISCONNECT = new Event<>(listeners -> (handler, client) ->
            listeners.forEach(l -> l.onConfigurationDisconnect(handler, client)));

    private ClientConfigurationConnectionEvents() {
    }

    public interface Disconnect {
        /** {@code handler} stands for the configuration network handler, which nothing here uses. */
        void onConfigurationDisconnect(Object handler, class_310 client);
    }
}
