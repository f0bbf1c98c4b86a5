/*
 * Acts as the emote library's network proxy, carrying stream and stop packets through a WebSocket
 * relay room. Connection state belongs to one scheduler thread, while decoded packets and emote
 * stops run on the game thread. The handshake goes hello, then a challenge answered by
 * authenticate, then welcome, which sets ready so isActive lets sendMessage through. A generation
 * counter, raised on each open and close, lets callbacks drop work that belongs to an older
 * socket.
 */
package com.ralrarex.emoterelay;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.kosmx.emotes.api.proxy.AbstractNetworkInstance;
import io.github.kosmx.emotes.common.network.EmotePacket;
import io.github.kosmx.emotes.common.network.PacketTask;
import io.github.kosmx.emotes.main.network.ClientPacketManager;
import io.netty.buffer.Unpooled;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_310;

public final class RelayNetworkInstance extends AbstractNetworkInstance {

    /**
     * The single shared instance; the client entrypoint registers it as the proxy and drives
     * connect and disconnect.
     */
    public static final RelayNetworkInstance INSTANCE = new RelayNetworkInstance();

    private static final int PROTOCOL = 1;

    /**
     * Largest emote frame sent or accepted.
     */
    private static final int MAX_PAYLOAD = 1048576; // 1 MiB

    /**
     * background reconnect: start at 2 s, double to a 60 s cap (+/-25% jitter).
     */
    private static final long MIN_RETRY = 2, MAX_RETRY = 60;

    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /**
     * A single daemon thread serializes all connection state, so the unsynchronized fields need no
     * locks, and the thread never keeps the game from exiting.
     */
    private final ScheduledExecutorService scheduler = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
        var t = new Thread(r, "EmoteRelay");
        t.setDaemon(true);
        return t;
    });

    private volatile WebSocket socket;
    private volatile boolean ready;

    /**
     * What the server says is in the room besides us; -1 while unknown.
     */
    private volatile int peers = -1;

    /**
     * Bumped on every connect and close, so callbacks from an older connection can tell they are stale.
     */
    private volatile int generation;

    /**
     * The fields below are only touched from {@link #scheduler}.
     */
    private boolean wanted, connecting;
    private URI url;
    private String room;
    private String name;
    private java.util.UUID uuid;
    /**
     * Current backoff in seconds; 0 means the next failure waits MIN_RETRY.
     */
    private long retryDelay;
    private java.util.concurrent.ScheduledFuture<?> retry;

    /**
     * Sends are chained so nothing written to the socket is reordered or sent concurrently.
     */
    private java.util.concurrent.CompletableFuture<?> sendChain = java.util.concurrent.CompletableFuture.completedFuture(null);

    /**
     * Sender UUID to the id of the emote relayed from them; only touched on the game thread.
     */
    private final Map<java.util.UUID, java.util.UUID> relayedEmotes = new HashMap<>();

    private RelayNetworkInstance() {}

    /**
     * Connects to {@code room} on the relay at {@code url}, closing any connection to a different target first.
     */
    public void connect(URI url, String room, java.util.UUID uuid, String name) {
        scheduler.execute(() -> {
            // Already connected or connecting to this target.
            var sameTarget = wanted
                    && url.equals(this.url)
                    && room.equals(this.room)
                    && uuid.equals(this.uuid);
            // name is not compared, so a new name alone keeps the connection. A matching target
            // with a live or pending socket is left alone; otherwise the old socket is closed and
            // a new one is opened with the backoff reset.
            if (sameTarget && (socket != null || connecting)) return;

            closeSocket();
            // Emotes relayed from the old room would otherwise keep playing.
            class_310.method_1551().execute(this::stopRelayedEmotes);

            this.url = url;
            this.room = room;
            this.uuid = uuid;
            this.name = name;
            this.wanted = true;
            this.retryDelay = 0;
            open();
        });
    }

    @Override
    public void disconnect() {
        // Socket state is cleared on the scheduler, but relayed emotes are stopped on the game
        // thread, which owns relayedEmotes.
        scheduler.execute(() -> {
            wanted = false;
            closeSocket();
        });

        // Without this the phantom emote remains on the player till the end of the session.
        class_310.method_1551().execute(() -> {
            stopRelayedEmotes();
            super.disconnect();
        });
    }

    private void open() {
        cancelRetry();
        // A retry may fire after a connect succeeded or was cancelled, so nothing happens unless a
        // connection is still wanted and none is open or pending.
        if (!wanted || connecting || socket != null) return;
        connecting = true;

        // Both the listener and the completion capture this gen, so a close or a newer open that
        // lands first makes them stale.
        final var gen = ++generation;
        http.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .header("User-Agent", "EmoteRelay/" + PROTOCOL)
                .buildAsync(url, new Listener(gen))
                .whenCompleteAsync((ws, err) -> {
                    // An older attempt leaves connecting alone: closeSocket cleared it, and a newer
                    // attempt may be pending.
                    if (gen == generation) connecting = false;
                    if (err != null) {
                        retryLater();
                        return;
                    }
                    // A socket that finishes opening after disconnect or after a newer attempt is
                    // aborted instead of installed, so only the latest attempt owns socket.
                    if (gen != generation || !wanted) {
                        ws.abort();
                        return;
                    }
                    socket = ws;
                }, scheduler);
    }

    private void closeSocket() {
        cancelRetry();
        // Bumping generation makes pending callbacks, queued sends and the old listener ignore
        // themselves.
        generation++;
        ready = false;
        peers = -1;
        // A pending attempt is now stale, so it must not keep the next open from starting.
        connecting = false;

        final var ws = socket;
        socket = null;
        // A fresh chain keeps the next connection's writes from waiting on writes queued for the
        // old socket.
        sendChain = java.util.concurrent.CompletableFuture.completedFuture(null);
        // Sends a normal close, then aborts once that close completes or fails.
        if (ws != null) ws.sendClose(WebSocket.NORMAL_CLOSURE, "bye").whenComplete((a, b) -> ws.abort());
    }

    private void onClosed(int gen, int code, String why) {
        // A close from an older listener after a reconnect would otherwise clear the new socket.
        if (gen != generation) return;
        socket = null;
        ready = false;
        peers = -1;
        // Stop the emotes relayed over the closed connection.
        class_310.method_1551().execute(this::stopRelayedEmotes);

        if (code == CLOSE_REPLACED || code == CLOSE_ALREADY_CONNECTED) {
            // Another session holds this identity; reconnecting would only kick it in turn.
            wanted = false;
            return;
        }
        if (code == CLOSE_BAD_HELLO) {
            // Unparseable hello: retrying changes nothing.
            wanted = false;
            return;
        }
        retryLater();
    }

    private void retryLater() {
        if (!wanted) return;
        // Backoff runs 2, 4, 8, 16, 32, 60, 60 seconds; e.g. at 8 the wait is drawn from 6000 up
        // to 10000 ms, because the factor spans 0.75 to 1.25.
        retryDelay = retryDelay == 0 ? MIN_RETRY : Math.min(retryDelay * 2, MAX_RETRY);
        var jitteredMs = (long) (retryDelay * 1000 * (0.75 + ThreadLocalRandom.current().nextDouble() * 0.5));
        retry = scheduler.schedule(this::open, jitteredMs, TimeUnit.MILLISECONDS);
    }

    private void cancelRetry() {
        if (retry != null) {
            retry.cancel(false);
            retry = null;
        }
    }

    public boolean isActive() {
        return ready && socket != null;
    }

    public boolean isServerTrackingPlayState() {
        return false;
    }

    public boolean trustReceivedPlayer() {
        return false;
    }

    /**
     * Returns 1048559: one flag byte and two 8-byte UUID longs are taken from MAX_PAYLOAD.
     */
    public int maxDataSize() {
        // Leaves room for the target flag and target UUID that encode() puts in front.
        return MAX_PAYLOAD - 17;
    }

    public void sendMessage(EmotePacket.Builder builder, java.util.UUID target) {
        if (!isActive()) return;
        // Only stream and stop packets are relayed.
        final var data = builder.data();
        if (data.purpose != PacketTask.STREAM && data.purpose != PacketTask.STOP) return;
        // Nobody else in the room to stream to.
        if (!(peers == 0 && data.purpose == PacketTask.STREAM)) {
            final var gen = generation; // Stops a pending packet sending in the next session
            scheduler.execute(() -> {
                if (gen != generation) return;

                final ByteBuffer frame;
                try {
                    // Encoding runs on the scheduler, and any exception drops only this packet.
                    frame = encode(builder, target);
                } catch (Exception e) {
                    return; // Bad animations just won't replay.
                }

                send(ws -> ws.sendBinary(frame, true));
            });
        }
    }

    /**
     * Frame layout: a byte 1 or 0 for whether a target follows, then the target's two UUID longs
     * if present, then the built packet; a frame without a target is 1 byte plus the packet, one
     * with a target 17 plus the packet.
     */
    private static ByteBuffer encode(EmotePacket.Builder builder, java.util.UUID target) throws Exception {
        final var buf = Unpooled.buffer(256);
        try {
            buf.writeByte(target != null ? 1 : 0);
            if (target != null) {
                buf.writeLong(target.getMostSignificantBits())
                        .writeLong(target.getLeastSignificantBits());
            }
            builder.build().write(buf);
            final var out = new byte[buf.readableBytes()];
            buf.readBytes(out);
            return ByteBuffer.wrap(out);
        } finally {
            buf.release();
        }
    }

    /**
     * The local player's UUID, or the one the connection was opened with while there is no player.
     */
    private java.util.UUID localUuid() {
        var player = class_310.method_1551().field_1724;
        return player != null ? player.method_5667() : uuid;
    }

    private void onControl(int gen, WebSocket ws, String text) {
        JsonObject msg;
        try {
            msg = JsonParser.parseString(text).getAsJsonObject();
        } catch (Exception e) {
            return; // Malformed control messages are ignored.
        }
        var type = msg.has("type") ? msg.get("type").getAsString() : "";
        switch (type) {
            // authenticate joins the session off-thread and sends auth only while this gen is
            // still current.
            case "challenge" -> authenticate(gen, msg.get("serverId").getAsString());
            case "welcome" -> scheduler.execute(() -> {
                if (gen != generation) return;
                // ready and the backoff reset happen only here, so a socket that opens but never
                // receives welcome stays inactive.
                ready = true;
                retryDelay = 0;
                // Announce an emote that was already running when the connection came up.
                class_310.method_1551().execute(this::resendRunningEmote);
            });
            case "room" -> {
                // A missing peers field stores -1, which sendMessage treats as unknown and still
                // streams.
                var others = msg.has("peers") ? msg.get("peers").getAsInt() : -1;
                scheduler.execute(() -> {
                    if (gen != generation) return;
                    var wasAlone = peers == 0;
                    peers = others;
                    // Only a change from 0 to some peers resends the running emote, e.g. 0 to 1
                    // resends it, but -1 to 3 does not.
                    if (wasAlone && others > 0) {
                        class_310.method_1551().execute(this::resendRunningEmote);
                    }
                });
            }
            // Unknown control messages are ignored.
        }
    }

    /**
     * Joins the server id through Mojang's session server, so the relay can verify the account,
     * then tells the relay to check.
     */
    private void authenticate(int gen, String serverId) {
        // A virtual thread keeps the blocking session-server call off the scheduler and the
        // listener thread.
        Thread.ofVirtual().name("EmoteRelay-auth").start(() -> {
            try {
                var mc = class_310.method_1551();
                var session = mc.method_1548();
                mc.method_73361().comp_837()
                        .joinServer(session.method_44717(), session.method_1674(), serverId);
                scheduler.execute(() -> {
                    if (gen == generation) send(ws -> ws.sendText("{\"type\":\"auth\"}", true));
                });
            } catch (Exception ignored) {
                // Not logged into Mojang / no session server reachable.
            }
        });
    }

    private void onRelayedPacket(int gen, ByteBuffer msg) {
        // Inbound frames start with the sender's UUID as two longs rather than encode's flag byte;
        // a frame of 16 bytes or fewer holds no packet and is dropped.
        if (msg.remaining() <= 16) return;
        var sender = new java.util.UUID(msg.getLong(), msg.getLong());
        EmotePacket packet;
        try {
            packet = new EmotePacket(Unpooled.wrappedBuffer(msg));
        } catch (Exception e) {
            return; // Undecodable frames are dropped.
        }
        var data = packet.data;
        if (data.purpose != PacketTask.STREAM && data.purpose != PacketTask.STOP) return;

        class_310.method_1551().execute(() -> {
            // Rechecked on the game thread because the connection may close between decoding and
            // this task running.
            if (gen != generation || !isActive()) return;
            // Ignore our own packets.
            if (sender.equals(localUuid())) return;
            // The sender's latest streamed emote id is kept so stopRelayedEmotes can stop it; a
            // later STREAM replaces it and a STOP forgets it.
            if (data.purpose == PacketTask.STREAM && data.emoteData != null) {
                relayedEmotes.put(sender, EmoteAccess.id(data.emoteData));
            } else if (data.purpose == PacketTask.STOP) {
                relayedEmotes.remove(sender);
            }
            receiveMessage(packet, sender);
        });
    }

    private void resendRunningEmote() {
        final var player = class_310.method_1551().field_1724;
        if (player == null || !EmoteAccess.isEmoting(player)) return;
        if (!isProxyNeeded()) return;

        var builder = EmoteAccess.streamRunningEmote(player);
        if (builder == null) return;
        // The size limit matches maxDataSize so the packet leaves room for the 17 bytes encode may
        // prepend; a null target makes encode write flag 0.
        sendMessage(builder.setSizeLimit(maxDataSize(), false), null);
    }

    private static boolean isProxyNeeded() {
        // Only relay when the server doesn't carry emotes itself.
        return !ClientPacketManager.isRemoteAvailable();
    }

    private void stopRelayedEmotes() {
        // Each remembered sender gets a stop for their emote id, built and delivered locally; a
        // failure for one sender skips only that sender.
        relayedEmotes.forEach((player, emote) -> {
            try {
                var stop = new EmotePacket.Builder()
                        .configureToSendStop(emote, player)
                        .build();
                stop.data.isForced = true;
                // Delivered locally only; no peer is playing it.
                receiveMessage(stop, player);
            } catch (Exception ignored) {
            }
        });
        relayedEmotes.clear();
    }

    private void send(java.util.function.Function<WebSocket, java.util.concurrent.CompletableFuture<WebSocket>> action) {
        scheduler.execute(() -> {
            final var ws = socket;
            if (ws == null) return;
            // handle turns a failed earlier write into success so one error does not block later
            // sends; each action starts only after the previous write completes, which keeps
            // frames in order.
            sendChain = sendChain
                    .handle((a, b) -> null)
                    .thenCompose(ignored -> action.apply(ws))
                    .exceptionally(err -> null);
        });
    }

    // Close codes sent by the relay server.
    private static final int CLOSE_BAD_HELLO = 4000;
    /**
     * onClosed stops reconnecting for these three codes; any other code, or -1 from onError,
     * schedules a retry.
     */
    private static final int CLOSE_REPLACED = 4001;
    private static final int CLOSE_ALREADY_CONNECTED = 4005;

    /**
     * One listener per open attempt, carrying that attempt's gen. Each handler calls request(1)
     * for exactly one more message, so messages are handled one at a time.
     */
    private final class Listener implements WebSocket.Listener {

        private final int gen;

        // Messages may arrive in fragments.
        private final StringBuilder text = new StringBuilder();
        private final java.io.ByteArrayOutputStream binary = new java.io.ByteArrayOutputStream();

        Listener(int gen) {
            this.gen = gen;
        }

        @Override
        public void onOpen(WebSocket ws) {
            ws.request(1);
            scheduler.execute(() -> {
                if (gen != generation) return;
                var hello = new JsonObject();
                hello.addProperty("type", "hello");
                hello.addProperty("protocol", PROTOCOL);
                hello.addProperty("uuid", uuid.toString());
                hello.addProperty("name", name);
                hello.addProperty("room", room);
                // The hello starts the send chain, so later send actions wait for it to go out
                // first. The socket is installed here too, as the challenge's auth may be sent
                // before the open completes.
                socket = ws;
                sendChain = ws.sendText(hello.toString(), true);
            });
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            text.append(data);
            if (last) {
                var msg = text.toString();
                text.setLength(0);
                onControl(gen, ws, msg);
            }
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
            // Above MAX_PAYLOAD plus 64 bytes of headroom, i.e. more than 1048640 bytes in total,
            // the socket is aborted.
            if (binary.size() + data.remaining() > MAX_PAYLOAD + 64) {
                ws.abort(); // Oversized message.
                return null;
            }
            // A message that arrives in a single frame is handled without copying it.
            if (last && binary.size() == 0) {
                onRelayedPacket(gen, data);
            } else {
                var chunk = new byte[data.remaining()];
                data.get(chunk);
                binary.writeBytes(chunk);

                if (last) {
                    var msg = ByteBuffer.wrap(binary.toByteArray());
                    binary.reset();
                    onRelayedPacket(gen, msg);
                }
            }
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
            // Closes and errors both go through onClosed on the scheduler; errors pass -1, which
            // matches no close code and so leads to a retry.
            scheduler.execute(() -> onClosed(gen, code, code + " " + reason));
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            scheduler.execute(() -> onClosed(gen, -1, error.toString()));
        }
    }
}
