/*
 * Stand-in for the game that loads the mod: a console that does the game's part and no more.
 * Arguments: the player's name and the game directory. It starts the client entrypoint named in
 * fabric.mod.json, fires command registration, then reads lines:
 *   join <address> | join local    fires the play JOIN event (local: an integrated server)
 *   leave | leave config           fires the play or configuration DISCONNECT event
 *   emote <name> | stop            starts or stops the local player's emote
 *   player <name> <distance> [emote]   puts another player in the world, emoting if named
 *   /<command>                     runs through the command dispatcher
 *   tab <line>                     prints the completions of the line's last word
 * Player UUIDs come from names, so a player added here is the one another console logs in as.
 */
package standin;

import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.zigythebird.playeranimcore.animation.Animation;

import io.github.kosmx.emotes.main.network.ClientEmotePlay;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_742;
import net.minecraft.class_746;

public final class Host {

    private static final class_310 client = class_310.method_1551();
    private static final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private static final CopyOnWriteArrayList<class_742> players = new CopyOnWriteArrayList<>();
    private static final FabricClientCommandSource source = new FabricClientCommandSource() {
        public void sendFeedback(class_2561 message) {
            System.out.println(message);
        }

        public void sendError(class_2561 message) {
            System.out.println("Error: " + message);
        }
    };
    private static class_634 handler;

    public static void main(String[] args) throws Exception {
        System.setProperty("game.dir", args.length > 1 ? args[1] : ".");
        start(args[0]);
        var in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                run(line.trim());
            } catch (Exception e) {
                System.out.println("Error: " + e.getMessage());
            }
        }
        System.exit(0);
    }

    /** The player UUID that a name stands for, the same in every console. */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    /** Logs in as {@code name}, starts the mod and registers its commands. */
    public static void start(String name) throws Exception {
        client.session = new class_320(uuidOf(name), name, "token");
        client.field_1724 = new class_746(uuidOf(name), name);
        players.add(client.field_1724);
        try (var json = Host.class.getResourceAsStream("/fabric.mod.json")) {
            var mod = JsonParser.parseReader(new InputStreamReader(Objects.requireNonNull(json, "fabric.mod.json"))).getAsJsonObject();
            var entrypoint = mod.getAsJsonObject("entrypoints").getAsJsonArray("client").get(0).getAsString();
            ((ClientModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
    }

    public static void run(String line) throws Exception {
        var words = line.split(" +");
        switch (words[0]) {
            case "join" -> {
                var local = words[1].equals("local");
                client.serverEntry = local ? null : new class_642(words[1]);
                handler = new class_634(new class_2535(local, local ? null : InetSocketAddress.createUnresolved(words[1], 25565)));
                if (client.field_1687 == null) client.field_1687 = new class_638(players);
                ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, null, client);
            }
            case "leave" -> {
                if (words.length > 1 && words[1].equals("config")) {
                    ClientConfigurationConnectionEvents.DISCONNECT.invoker().onConfigurationDisconnect(null, client);
                } else {
                    ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, client);
                }
            }
            case "emote" -> onGameThread(() -> {
                if (!ClientEmotePlay.clientStartLocalEmote(animation(words[1]), 0)) System.out.println("Error: can't start " + words[1]);
            });
            case "stop" -> onGameThread(ClientEmotePlay::clientStopLocalEmote);
            case "player" -> {
                var player = new class_742(uuidOf(words[1]), words[1], Double.parseDouble(words[2]));
                players.removeIf(p -> p.method_5667().equals(player.method_5667()));
                players.add(player);
                if (words.length > 3) player.playEmote(animation(words[3]), 0);
            }
            case "tab" -> System.out.println(dispatcher.getCompletionSuggestions(line.substring(4).replaceFirst("^/", ""), source).get().getList());
            default -> {
                if (!line.startsWith("/")) throw new IllegalArgumentException("Unknown line: " + line);
                onGameThread(() -> dispatcher.execute(line.substring(1), source));
            }
        }
    }

    /** The animation that an emote name stands for, the same in every console. */
    public static Animation animation(String name) {
        return new Animation(uuidOf("emote:" + name), name);
    }

    private static void onGameThread(Runnable task) throws Exception {
        var done = new java.util.concurrent.CompletableFuture<Void>();
        client.execute(() -> {
            try {
                task.run();
                done.complete(null);
            } catch (Exception e) {
                done.completeExceptionally(e);
            }
        });
        try {
            done.get();
        } catch (java.util.concurrent.ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }
}
