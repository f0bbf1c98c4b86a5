/*
 * Stand-in for the Minecraft client (MinecraftClient): the one instance, its local player, world,
 * session, current server entry and services, and execute, which runs tasks on one game thread.
 * The host example fills the fields in; nothing here renders or ticks.
 */
package net.minecraft;

import com.mojang.authlib.minecraft.MinecraftSessionService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class class_310 {

    private static final class_310 INSTANCE = new class_310();

    /** Services that the client holds; comp_837 is the session service. */
    public record Services(MinecraftSessionService comp_837) {
    }

    public volatile class_746 field_1724;
    public volatile class_638 field_1687;
    public volatile class_320 session;
    public volatile class_642 serverEntry;
    private final Services services = new Services(new MinecraftSessionService());
    private final ExecutorService gameThread = Executors.newSingleThreadExecutor(r -> {
        var t = new Thread(r, "Game");
        t.setDaemon(true);
        return t;
    });

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public class_320 method_1548() {
        return session;
    }

    public class_642 method_1558() {
        return serverEntry;
    }

    public Services method_73361() {
        return services;
    }

    public void execute(Runnable task) {
        gameThread.execute(task);
    }
}
