/*
 * Runs the mod's client entrypoint, as named in fabric.mod.json, against a RelayServer on a free
 * local port, then checks /joinemote, room names and the relay connection. The client, dispatcher,
 * messages and the two frame queues are static and shared by all tests: frames holds copies of
 * what the relay receives, relayed holds what peer sockets receive. world() rebuilds Alice and her
 * world before each test, and leave() disconnects, waits for the proxy to go inactive, aborts
 * peers, drains the game thread and clears the queues, so each test starts from no connection.
 * Alice's emotes reach the relay only after join().
 */
package com.ralrarex.emoterelay;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.zigythebird.playeranimcore.animation.Animation;

import io.github.kosmx.emotes.api.proxy.EmotesProxyManager;
import io.github.kosmx.emotes.common.network.EmotePacket;
import io.github.kosmx.emotes.common.network.PacketTask;
import io.github.kosmx.emotes.main.network.ClientEmotePlay;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import standin.RelayServer;

/** The game's part as the host does it: entrypoint, command registration, JOIN/DISCONNECT, a relay on this machine. */
class EmoteRelayTest {

    /**
     * Name-based UUIDs, so player("Bob", ...) gets the same UUID as BOB and a packet a peer sends
     * as BOB lands on that world player.
     */
    static final UUID ALICE = UUID.nameUUIDFromBytes("Alice".getBytes()), BOB = UUID.nameUUIDFromBytes("Bob".getBytes());
    static final Animation WAVE = new Animation(UUID.randomUUID(), "wave"), DANCE = new Animation(UUID.randomUUID(), "dance");
    static final class_310 client = class_310.method_1551();
    static final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    /**
     * Feedback goes in as the message text and errors with an "error: " prefix, so tests compare
     * whole lists.
     */
    static final List<String> messages = new CopyOnWriteArrayList<>();
    /**
     * frames is filled by the relay in startRelay, relayed by the peers' onBinary.
     */
    static final BlockingQueue<ByteBuffer> frames = new LinkedBlockingQueue<>(), relayed = new LinkedBlockingQueue<>();
    static final List<WebSocket> peers = new ArrayList<>();
    static final RelayNetworkInstance relayInstance = RelayNetworkInstance.INSTANCE;
    /**
     * Static, so one directory serves the whole class; it becomes game.dir in startGame.
     */
    @TempDir static Path gameDir;
    static int port;
    static RelayServer relay;
    static class_746 alice;
    static List<class_742> players;
    static final FabricClientCommandSource source = new FabricClientCommandSource() {
        public void sendFeedback(class_2561 message) { messages.add(message.toString()); }
        public void sendError(class_2561 message) { messages.add("error: " + message); }
    };

    @BeforeAll
    static void startGame() throws Exception {
        // Binding port 0 and closing the socket yields a free port number; the relay binds it
        // afterwards, which can briefly fail, hence the retries in startRelay.
        try (var socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        relay = startRelay();
        System.setProperty("game.dir", gameDir.toString());
        // peer() connects to RelayConfig.URL, so that URL is expected to equal this relay's
        // address.
        System.setProperty("emoterelay.url", "ws://127.0.0.1:" + port);
        client.session = new class_320(ALICE, "Alice", "token");
        var mod = JsonParser.parseReader(new InputStreamReader(EmoteRelayTest.class.getResourceAsStream("/fabric.mod.json"))).getAsJsonObject();
        // The first "client" entry of the entrypoints object names the class to create, so the
        // test starts whatever the mod declares.
        var entrypoint = mod.getAsJsonObject("entrypoints").getAsJsonArray("client").get(0).getAsString();
        ((ClientModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitializeClient();
        // Fires registration with a null second argument; all commands end up in the shared
        // dispatcher.
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
    }

    /** A relay that also records each frame it is sent; tried again while a stopped one still holds the port. */
    static RelayServer startRelay() throws Exception {
        // At most 20 tries of 500 ms each, about 10 seconds in all.
        for (var tries = 0; tries < 20; tries++) {
            var started = new CountDownLatch(1);
            var server = new RelayServer(port) {
                @Override public void onMessage(org.java_websocket.WebSocket conn, ByteBuffer frame) {
                    // The duplicate is read so the original frame keeps its position for
                    // super.onMessage; flip makes the copy readable from 0.
                    frames.add(ByteBuffer.allocate(frame.remaining()).put(frame.duplicate()).flip());
                    super.onMessage(conn, frame);
                }
                @Override public void onStart() { started.countDown(); }
            };
            server.start();
            if (started.await(500, TimeUnit.MILLISECONDS)) return server;
            // A server that did not report a start within 500 ms is stopped before the next try.
            server.stop();
        }
        // fail throws; the return only satisfies the compiler.
        return fail("relay did not start");
    }

    @BeforeEach
    void world() {
        alice = new class_746(ALICE, "Alice");
        players = new CopyOnWriteArrayList<>(List.of(alice));
        client.field_1724 = alice;
        // The world gets players, the same list player() adds to later.
        client.field_1687 = new class_638(players);
        // RoomName traces this as trim "play.example.net.:25565", drop ":25565", drop the host's
        // trailing dot, giving "play.example.net", the room peer() joins.
        client.serverEntry = new class_642(" Play.Example.NET.:25565");
    }

    @AfterEach
    void leave() throws Exception {
        // Runs even when the test never joined, so await must also pass when the proxy is already
        // inactive.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, client);
        await(() -> !relayInstance.isActive());
        for (var peer : peers) peer.abort();
        peers.clear();
        // An empty task waits for game-thread work queued earlier; the 200 ms sleep lets late
        // frames arrive before the queues are cleared.
        onGame(() -> {});
        Thread.sleep(200);
        frames.clear();
        relayed.clear();
        messages.clear();
    }

    /**
     * distance is passed to the player; a null emote leaves the player idle; tick is the emote's
     * start tick.
     */
    static class_742 player(String name, double distance, Animation emote, float tick) {
        var player = new class_742(UUID.nameUUIDFromBytes(name.getBytes()), name, distance);
        if (emote != null) player.playEmote(emote, tick);
        players.add(player);
        return player;
    }

    /**
     * Returns the command's result: 1 when it succeeded, 0 when it failed.
     */
    static int run(String line) {
        return dispatcher.execute(line, source);
    }

    /** Fires JOIN; join() also waits for the relay's welcome. */
    static void joinServer() {
        // A connection with false and a remote address; localConnectionGetsNoRoom passes true and
        // null instead and gets no room.
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_634(new class_2535(false, new InetSocketAddress("127.0.0.1", 25565))), null, client);
    }

    static void join() throws Exception {
        joinServer();
        // Waits up to 10 s for the proxy to be active, then drains the game thread so work queued
        // by the welcome has run.
        await(relayInstance::isActive);
        onGame(() -> {});
    }

    /** A second room member in room play.example.net, as a plain WebSocket client. */
    static WebSocket peer(UUID uuid) throws Exception {
        // Completes when the relay's welcome text arrives.
        var welcomed = new CompletableFuture<Void>();
        // A send may start only once the one before it is done.
        CompletableFuture<WebSocket> helloSent = new CompletableFuture<>(), authSent = new CompletableFuture<>();
        var ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(RelayConfig.URL), new WebSocket.Listener() {
            public CompletionStage<?> onText(WebSocket ws, CharSequence text, boolean last) {
                // A challenge can arrive before the hello's send completes, so the auth reply is
                // chained on helloSent.
                if (text.toString().contains("challenge")) helloSent.thenCompose(w -> w.sendText("{\"type\":\"auth\"}", true)).thenAccept(authSent::complete);
                if (text.toString().contains("welcome")) welcomed.complete(null);
                // Without request(1) the listener would receive no further messages.
                ws.request(1);
                return null;
            }

            public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
                relayed.add(data);
                ws.request(1);
                return null;
            }
        }).join();
        // Protocol 1, the peer's own UUID and room "play.example.net", the room Alice's server
        // entry maps to.
        ws.sendText("{\"type\":\"hello\",\"protocol\":1,\"uuid\":\"" + uuid + "\",\"name\":\"x\",\"room\":\"play.example.net\"}", true).thenAccept(helloSent::complete);
        // Up to 5 s for both the welcome and the completed auth send, or a TimeoutException.
        CompletableFuture.allOf(welcomed, authSent).get(5, TimeUnit.SECONDS);
        peers.add(ws);
        return ws;
    }

    static void send(WebSocket peer, EmotePacket.Builder packet) {
        // A leading 0 byte, so sentUntilStop reads the packet from the second byte.
        var buf = Unpooled.buffer().writeByte(0);
        packet.build().write(buf);
        peer.sendBinary(ByteBuffer.wrap(ByteBufUtil.getBytes(buf)), true).join();
    }

    /** The purposes of Alice's frames up to her first STOP. */
    static List<PacketTask> sentUntilStop() throws Exception {
        var sent = new ArrayList<PacketTask>();
        // Each poll waits up to 5 s; with no frame the loop ends and returns what it saw.
        for (ByteBuffer frame; (frame = frames.poll(5, TimeUnit.SECONDS)) != null; ) {
            // A first byte of 1 is followed by 16 bytes, a UUID's size, before the packet, so
            // reading resumes at 1 + 16 = 17; any other first byte leaves the packet right after
            // it.
            if (frame.get() == 1) frame.position(17);
            var data = new EmotePacket(Unpooled.wrappedBuffer(frame)).data;
            // Frames from other senders, such as peers, are skipped.
            if (!data.player.equals(ALICE)) continue;
            sent.add(data.purpose);
            if (data.purpose == PacketTask.STOP) break;
        }
        return sent;
    }

    /**
     * Blocks up to 5 s until the game thread has run the task.
     */
    static void onGame(Runnable task) throws Exception {
        var done = new CompletableFuture<Void>();
        client.execute(() -> { task.run(); done.complete(null); });
        done.get(5, TimeUnit.SECONDS);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // 10_000_000_000 ns is 10 s, checked every 20 ms; fail throws and ends the test.
        for (var end = System.nanoTime() + 10_000_000_000L; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.nanoTime() > end) fail("timed out");
        }
    }

    @Test
    void startRegistersTheCommandAndTheProxy() {
        // The entrypoint registered exactly one proxy, the shared instance.
        assertEquals(List.of(relayInstance), EmotesProxyManager.getInstances());
        // With nobody else in the world the command fails with 0.
        assertEquals(0, run("joinemote"));
    }

    @Test
    void joinEmoteJoinsTheNearestAtItsTick() {
        player("Bob", 4, WAVE, 7);
        // Carl at 2 blocks is nearer than Bob at 4, so Alice joins DANCE at Carl's tick 3.
        player("Carl", 2, DANCE, 3);
        assertEquals(1, run("joinemote"));
        assertEquals(new Running(DANCE, 3), Running.of(alice));
        assertEquals(List.of("Joined Carl's emote!"), messages);
    }

    @Test
    void nearestTiesGoToTheLaterPlayerAndNobodyFartherThanFive() {
        player("Bob", 3, WAVE, 0);
        // Both stand at 3 blocks; Carl, added later, wins the tie.
        player("Carl", 3, DANCE, 0);
        run("joinemote");
        assertEquals(DANCE, Running.of(alice).animation());
        world();
        // 5.5 is beyond the 5-block limit, so the command fails with the error message.
        player("Dave", 5.5, WAVE, 0);
        assertEquals(0, run("joinemote"));
        // Without a world it also fails, but adds no message, as the expected list shows.
        client.field_1687 = null;
        assertEquals(0, run("joinemote"));
        assertEquals(List.of("Joined Carl's emote!", "error: Nobody within 5 blocks is doing an emote."), messages);
    }

    @Test
    void joinEmoteByNameIgnoresCase() {
        // A named player is found at 20 blocks, beyond the 5-block limit for the nearest.
        player("Bob", 20, WAVE, 4);
        assertEquals(1, run("joinemote bOB"));
        assertEquals(new Running(WAVE, 4), Running.of(alice));
        assertEquals(List.of("Joined Bob's emote!"), messages);
    }

    @Test
    void namedPlayerNotFoundNotEmotingOrRefused() {
        player("Carl", 1, null, 0);
        player("Bob", 1, WAVE, 0);
        // Alice already playing an emote is why joining Bob is refused at the last run.
        alice.playEmote(WAVE, 0);
        assertEquals(0, run("joinemote carol"));
        assertEquals(0, run("joinemote carl"));
        assertEquals(0, run("joinemote bob"));
        assertEquals(List.of("error: Couldn't find carol nearby.", "error: Carl isn't doing an emote.",
                "error: You can't change emotes right now."), messages);
    }

    @Test
    void tabSuggestsEmotingOthersByPrefix() throws Exception {
        alice.playEmote(WAVE, 0);
        player("Bob", 1, WAVE, 0);
        player("bea", 1, null, 0);
        player("Abe", 1, WAVE, 0);
        // bea is not emoting and Alice is excluded though she is; "b" still matches "Bob", so the
        // prefix ignores case.
        assertEquals(List.of("Bob"), dispatcher.getCompletionSuggestions("joinemote b", source).get().getList());
        // An empty prefix gives all emoting others, in the order they were added.
        assertEquals(List.of("Bob", "Abe"), dispatcher.getCompletionSuggestions("joinemote ", source).get().getList());
    }

    @Test
    void roomNames() {
        assertEquals("play.example.net", RoomName.of(" Play.Example.NET.:25565 "));
        // A port other than 25565 is kept while the host still loses its trailing dot.
        assertEquals("play.example.net:25566", RoomName.of("play.example.net.:25566"));
        // Blank input trims to "", which yields null.
        assertNull(RoomName.of("  "));
    }

    @Test
    void joinConnectsToTheServersRoom() throws Exception {
        // The peer joins first, so the room is not empty when Alice starts her emote.
        peer(BOB);
        join();
        // The peer is in room play.example.net, so Alice's emote reaches it from her.
        ClientEmotePlay.clientStartLocalEmote(WAVE, 0);
        var frame = relayed.poll(5, TimeUnit.SECONDS);
        // A relayed frame opens with the sender's UUID as two longs.
        assertEquals(ALICE, new UUID(frame.getLong(), frame.getLong()));
    }

    @Test
    void localConnectionGetsNoRoom() throws Exception {
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_634(new class_2535(true, null)), null, client);
        // Half a second to connect, if it were going to, before checking that it did not.
        Thread.sleep(500);
        assertFalse(relayInstance.isActive());
        assertTrue(relay.getConnections().isEmpty());
    }

    @Test
    void startAndStopAreSent() throws Exception {
        peer(BOB);
        join();
        ClientEmotePlay.clientStartLocalEmote(WAVE, 0);
        onGame(() -> ClientEmotePlay.clientStopLocalEmote());
        // A STREAM with a peer present, then the STOP.
        assertEquals(List.of(PacketTask.STREAM, PacketTask.STOP), sentUntilStop());
    }

    @Test
    void streamIsDroppedWhileAloneButStopIsSent() throws Exception {
        join();
        Thread.sleep(300); // the room's peer count of 0 arrives just after welcome
        ClientEmotePlay.clientStartLocalEmote(WAVE, 0);
        ClientEmotePlay.clientStopLocalEmote();
        // Alone, the STREAM is not sent; only the STOP is.
        assertEquals(List.of(PacketTask.STOP), sentUntilStop());
    }

    @Test
    void relayedEmotesPlayAndStop() throws Exception {
        // Bob is in Alice's world at 10 blocks, so a packet a peer sends as BOB plays on him.
        var bob = player("Bob", 10, null, 0);
        join();
        var peer = peer(BOB);
        send(peer, new EmotePacket.Builder().configureToStreamEmote(WAVE, BOB).configureEmoteTick(5));
        // The relayed tick of 5 arrives as the player's tick.
        await(() -> new Running(WAVE, 5).equals(Running.of(bob)));
        send(peer, new EmotePacket.Builder().configureToSendStop(WAVE.uuid(), BOB));
        await(() -> !bob.isPlayingEmote());
    }

    @Test
    void ownRelayedPacketsAreIgnored() throws Exception {
        join();
        // The local player now has the peer's identity, so the peer's frames are our own.
        var self = new class_746(BOB, "Bob");
        client.field_1724 = self;
        players.add(self);
        send(peer(BOB), new EmotePacket.Builder().configureToStreamEmote(WAVE, BOB));
        // Half a second for the frame to arrive and be ignored.
        Thread.sleep(500);
        assertFalse(self.isPlayingEmote());
    }

    @Test
    void runningEmoteIsResentOnWelcomeAndWhenSomeoneJoinsAnEmptyRoom() throws Exception {
        var bob = peer(BOB);
        // Started before joining, so only the welcome can send it.
        ClientEmotePlay.clientStartLocalEmote(WAVE, 0);
        join();
        assertEquals(PacketTask.STREAM, sentUntilStop().getFirst());
        // With Bob gone the room is empty; the next peer to join makes it non-empty again and
        // triggers a second STREAM.
        bob.sendClose(1000, "").join();
        Thread.sleep(300);
        frames.clear();
        peer(UUID.randomUUID());
        assertEquals(PacketTask.STREAM, sentUntilStop().getFirst());
    }

    @Test
    void leavingStopsRelayedEmotes() throws Exception {
        var bob = player("Bob", 10, null, 0);
        join();
        send(peer(BOB), new EmotePacket.Builder().configureToStreamEmote(WAVE, BOB));
        await(bob::isPlayingEmote);
        // A play disconnect and, below, a configuration disconnect both stop relayed emotes and
        // the connection.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, client);
        await(() -> !bob.isPlayingEmote() && !relayInstance.isActive());

        join();
        send(peer(BOB), new EmotePacket.Builder().configureToStreamEmote(DANCE, BOB));
        await(bob::isPlayingEmote);
        ClientConfigurationConnectionEvents.DISCONNECT.invoker().onConfigurationDisconnect(null, client);
        await(() -> !bob.isPlayingEmote() && !relayInstance.isActive());

        // Leaving and joining again while the connection is still opening connects all the same.
        joinServer();
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, client);
        join();
        // Joining another server without leaving stops what the old room relayed.
        send(peer(BOB), new EmotePacket.Builder().configureToStreamEmote(WAVE, BOB));
        await(bob::isPlayingEmote);
        // A different server entry maps to another room, so joining it stops Bob's emote from the
        // old room.
        client.serverEntry = new class_642("other.example.net");
        join();
        await(() -> !bob.isPlayingEmote());
    }

    @Test
    void noReconnectWhenReplacedButReconnectWhenTheRelayDrops() throws Exception {
        join();
        // A peer with Alice's UUID replaces her connection, so the proxy goes inactive.
        peer(ALICE);
        await(() -> !relayInstance.isActive());
        Thread.sleep(3000); // past the first retry, at most 2.5 s
        assertFalse(relayInstance.isActive());

        join();
        // Stops the relay itself and starts a new one on the same port; the proxy must reconnect
        // to it unaided.
        relay.stop(1000);
        relay = startRelay();
        await(relayInstance::isActive);
    }

    /** A player's running emote and tick, or null. */
    record Running(Animation animation, float tick) {
        /**
         * Null when the player is idle; record equality compares both animation and tick.
         */
        static Running of(class_742 player) {
            return player.isPlayingEmote() ? new Running(EmoteAccess.current(player), EmoteAccess.tick(player)) : null;
        }
    }
}
