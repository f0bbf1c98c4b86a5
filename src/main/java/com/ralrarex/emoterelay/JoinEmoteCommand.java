/*
 * Registers the client-side /joinemote command, which copies another player's running emote onto
 * the local player at that player's current tick. With no argument it picks the closest emoting
 * player within RADIUS. With a name it looks the player up ignoring case, and tab completion
 * offers only emoting players whose names start with the typed text. Both paths end in join, which
 * reads the animation and tick through EmoteAccess and returns 1 on success or 0 on failure.
 */
package com.ralrarex.emoterelay;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.zigythebird.playeranimcore.animation.Animation;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * {@code /joinemote [player]}: start whatever a player is running, at the frame they are on.
 *
 * <p>Works independently of the relay.
 */
public final class JoinEmoteCommand {

    /** How far the command looks for the nearest emoting player. */
    private static final double RADIUS = 5;

    private JoinEmoteCommand() {
    }

    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        // The bare literal runs joinNearest; the one-word player argument runs joinNamed.
        dispatcher.register(ClientCommandManager.literal("joinemote")
                .executes(ctx -> joinNearest(ctx))
                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                        .suggests(JoinEmoteCommand::suggestEmotingPlayers)
                        .executes(ctx -> joinNamed(ctx, StringArgumentType.getString(ctx, "player")))));
    }

    private static int joinNearest(CommandContext<FabricClientCommandSource> ctx) {
        final var mc = class_310.method_1551();
        final var self = mc.field_1724;
        final var level = mc.field_1687;
        // Outside a world there is no player or level, so the command fails with 0 and sends no
        // message.
        if (self == null || level == null) return 0;

        net.minecraft.class_742 best = null;
        // Starting at RADIUS means nobody farther than 5 is picked, and with <= a later player at
        // an equal distance replaces an earlier one, e.g. two emoters both at 3.0 leave best on
        // the second.
        var bestDistance = RADIUS;
        for (final var other : level.method_18456()) {
            if (other == self || !isEmoting(other)) continue;
            final var distance = self.method_5739(other);
            if (distance <= bestDistance) {
                best = other;
                bestDistance = distance;
            }
        }

        if (best == null) {
            // The message repeats RADIUS as the literal 5, so the two have to change together.
            ctx.getSource().sendError(class_2561.method_43470("Nobody within 5 blocks is doing an emote."));
            return 0;
        }
        return join(ctx, best);
    }

    private static int joinNamed(CommandContext<FabricClientCommandSource> ctx, String name) {
        final var mc = class_310.method_1551();
        final var self = mc.field_1724;
        final var level = mc.field_1687;
        if (self == null || level == null) return 0;

        for (final var other : level.method_18456()) {
            // Only the first player with a matching name is considered: if that player is not
            // emoting, the command reports an error instead of searching further.
            if (other == self || !other.method_5820().equalsIgnoreCase(name)) continue;
            if (!isEmoting(other)) {
                ctx.getSource().sendError(class_2561.method_43470(other.method_5820() + " isn't doing an emote."));
                return 0;
            }
            return join(ctx, other);
        }

        ctx.getSource().sendError(class_2561.method_43470("Couldn't find " + name + " nearby."));
        return 0;
    }

    private static int join(CommandContext<FabricClientCommandSource> ctx, net.minecraft.class_742 target) {
        final Animation animation = EmoteAccess.current(target);
        // current returns null once the target has stopped, which guards the tick and start calls
        // below.
        if (animation == null) {
            ctx.getSource().sendError(class_2561.method_43470(target.method_5820() + " isn't doing an emote."));
            return 0;
        }

        final var tick = EmoteAccess.tick(target);
        if (!EmoteAccess.startLocal(animation, tick)) {
            // Report the failure instead of claiming the emote started.
            ctx.getSource().sendError(class_2561.method_43470("You can't change emotes right now."));
            return 0;
        }

        ctx.getSource().sendFeedback(class_2561.method_43470("Joined " + target.method_5820() + "'s emote!"));
        return 1;
    }

    private static boolean isEmoting(net.minecraft.class_742 player) {
        return EmoteAccess.isEmoting(player);
    }
    private static CompletableFuture<Suggestions> suggestEmotingPlayers(CommandContext<FabricClientCommandSource> ctx, SuggestionsBuilder builder) {
        final var mc = class_310.method_1551();
        if (mc.field_1687 != null) {
            // Matching compares lower-cased prefixes in Locale.ROOT, so typing ab suggests Abe; as
            // in the commands, the local player is skipped.
            final var typed = builder.getRemaining().toLowerCase(java.util.Locale.ROOT);
            for (final var other : mc.field_1687.method_18456()) {
                final var name = other.method_5820();
                if (other == mc.field_1724) continue;
                if (!isEmoting(other)) continue;
                if (name.toLowerCase(java.util.Locale.ROOT).startsWith(typed)) builder.suggest(name);
            }
        }
        return builder.buildFuture();
    }
}
