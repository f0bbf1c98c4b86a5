/* Stand-in for the emote library's proxy registry: the network instances that carry emote packets. */
package io.github.kosmx.emotes.api.proxy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EmotesProxyManager {

    private static final List<AbstractNetworkInstance> INSTANCES = new CopyOnWriteArrayList<>();

    private EmotesProxyManager() {
    }

    public static void registerProxyInstance(AbstractNetworkInstance instance) {
        INSTANCES.add(instance);
    }

    public static List<AbstractNetworkInstance> getInstances() {
        return INSTANCES;
    }
}
