/*
 * Loads emoterelay.properties from the config directory and keeps only the enabled flag; the relay
 * url is always the URL constant. load calls save to rewrite the file whenever it is missing or
 * not in the expected form, writing back the enabled value it read; a file it can't read is kept
 * and leaves the relay off.
 */
package com.ralrarex.emoterelay;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

public final class RelayConfig {

    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("emoterelay.properties");
    public static final String URL = System.getProperty("emoterelay.url", "ws://203.0.113.10:8105");

    public final URI url = URI.create(URL);
    public final boolean enabled;

    private RelayConfig(boolean enabled) {
        this.enabled = enabled;
    }

    public static RelayConfig load() {
        var p = new Properties();
        var existed = Files.exists(FILE);
        if (existed) {
            try (var r = Files.newBufferedReader(FILE)) {
                p.load(r);
            } catch (IOException e) {
                // An unreadable file is left as it is, and the relay stays off rather than being
                // turned back on.
                return new RelayConfig(false);
            }
        }

        var fileUrl = p.getProperty("url");
        // Only the text false, ignoring case and surrounding spaces, disables the relay; any other
        // value, such as no, keeps it on.
        var enabled = !"false".equalsIgnoreCase(p.getProperty("enabled", "true").trim());
        // Rewrite the file when it is missing, has another url, lacks `enabled`, or still has a `room` key.
        if (!existed || fileUrl == null || !URL.equals(fileUrl.trim()) || !p.containsKey("enabled") || p.containsKey("room")) {
            save(enabled);
        }

        return new RelayConfig(enabled);
    }

    private static void save(boolean enabled) {
        var text = """
                # Emote Relay
                # url is fixed: it is always reset to the mod's server.
                # enabled: true/false
                url=%s
                enabled=%s
                """.formatted(URL, enabled);
        try {
            Files.writeString(FILE, text);
        } catch (IOException ignored) {
        }
    }
}
