/*
 * Checks how RelayConfig.load treats config/emoterelay.properties under a temporary game
 * directory: a missing file is written with the default url and enabled=true, and a file whose
 * enabled value is false keeps the entrypoint from registering a proxy while /joinemote still
 * registers. Other files are rewritten to the default url and the enabled value read from them.
 */
package com.ralrarex.emoterelay;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.brigadier.CommandDispatcher;

import io.github.kosmx.emotes.api.proxy.EmotesProxyManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** config/emoterelay.properties in a game directory of its own. */
class RelayConfigTest {

    @TempDir static Path gameDir;
    static Path file;

    @BeforeAll
    static void gameDir() {
        // Set before any load so the file lands in the temporary directory.
        System.setProperty("game.dir", gameDir.toString());
        file = gameDir.resolve("config/emoterelay.properties");
    }

    @Test
    void writtenWhenMissingAndFalseTurnsTheRelayOffButNotTheCommand() throws Exception {
        Files.deleteIfExists(file);
        assertTrue(RelayConfig.load().enabled);
        assertTrue(Files.readString(file).contains("url=" + RelayConfig.URL + "\nenabled=true\n"));

        // Spaces and upper case around false still count as false.
        var text = "url=" + RelayConfig.URL + "\nenabled= FALSE \n";
        Files.writeString(file, text);
        new EmoteRelayClient().onInitializeClient();
        assertEquals(List.of(), EmotesProxyManager.getInstances());
        var dispatcher = new CommandDispatcher<FabricClientCommandSource>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
        // Succeeds with a null source because nothing is printed outside a world.
        assertEquals(0, dispatcher.execute("joinemote", null)); // outside a world: 0 and no message
        // This file, already with the default url and an enabled line, is left byte for byte.
        assertEquals(text, Files.readString(file));
    }

    @Test
    void rewrittenWithTheSameEnabledWhenOff() throws Exception {
        // Another url with false, no enabled line, and enabled=no with an extra key.
        for (var text : List.of("url=ws://elsewhere\nenabled=false\n", "url=" + RelayConfig.URL + "\n",
                "url=" + RelayConfig.URL + "\nenabled=no\nroom=old\n")) {
            Files.writeString(file, text);
            var enabled = RelayConfig.load().enabled;
            // Only "false" turns it off: the missing line and "no" both read as true.
            assertEquals(!text.contains("false"), enabled, text);
            // Each file is rewritten ending in the default url and the value just read, dropping
            // other keys.
            assertTrue(Files.readString(file).endsWith("url=" + RelayConfig.URL + "\nenabled=" + enabled + "\n"), text);
        }
    }
}
