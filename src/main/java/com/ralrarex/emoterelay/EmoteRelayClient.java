/*
 * Client entrypoint. /joinemote is always registered; the relay config is then loaded and, only
 * when enabled, the relay is installed as the emote proxy and tied to server connections. Joining
 * a play session picks a room and connects with the player's identity, while leaving during play
 * or configuration disconnects. config is written once here and read later by onJoin.
 */
package com.ralrarex.emoterelay;

import io.github.kosmx.emotes.api.proxy.EmotesProxyManager;

import java.net.InetSocketAddress;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_2535;
import net.minecraft.class_310;
import net.minecraft.class_634;

/**
 * Client entrypoint.
 */
public final class EmoteRelayClient implements ClientModInitializer {

    /**
     * Assigned in onInitializeClient before the JOIN listener exists, so onJoin always sees it
     * set.
     */
    private static RelayConfig config;

    public void onInitializeClient() {
        // /joinemote is registered even when the relay is disabled; it doesn't use the relay.
        ClientCommandRegistrationCallback.EVENT.register(
                (dispatcher, registryAccess) -> JoinEmoteCommand.register(dispatcher));

        config = RelayConfig.load();
        if (!config.enabled) return;

        // Route emote packets through the relay.
        EmotesProxyManager.registerProxyInstance(RelayNetworkInstance.INSTANCE);

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> onJoin(handler, client));

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> RelayNetworkInstance.INSTANCE.disconnect());

        // A connection dropped during the configuration phase never fires the play DISCONNECT event.
        ClientConfigurationConnectionEvents.DISCONNECT.register((handler, client) -> RelayNetworkInstance.INSTANCE.disconnect());
    }

    private static void onJoin(class_634 handler, class_310 client) {
        final var room = roomFor(client, handler.method_48296());
        // No room means no relay connection for this server.
        if (room == null) return;

        // The player may not exist yet; the session profile's UUID is the same identity.
        final var uuid = client.field_1724 != null
                ? client.field_1724.method_5667()
                : client.method_1548().method_44717();
        RelayNetworkInstance.INSTANCE.connect(config.url, room, uuid, client.method_1548().method_1676());
    }

    /**
     * The relay room for this connection: none for local connections, otherwise one named after the
     * server entry's address, falling back to the remote address.
     */
    private static String roomFor(class_310 client, class_2535 manager) {
        // Local connections get no room.
        if (manager.method_10756()) return null;

        final var info = client.method_1558();
        if (info != null && info.field_3761 != null) {
            // RoomName.of may return null, in which case the connection's address names the room
            // instead.
            final var unique = RoomName.of(info.field_3761);
            if (unique != null) return unique;
        }

        final var address = manager.method_10755();
        // Prefers the numeric host of an InetSocketAddress; any other address falls back to
        // String.valueOf, which turns a null address into the text null.
        if (address instanceof InetSocketAddress inet && inet.getAddress() != null) {
            return inet.getAddress().getHostAddress();
        }
        return String.valueOf(address);
    }
}
