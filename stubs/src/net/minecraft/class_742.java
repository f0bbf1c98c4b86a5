/*
 * Stand-in for a Minecraft client player (AbstractClientPlayerEntity) with the emote library's
 * player mixin: UUID, name, a position on one axis, and the emote it plays, which stands still at
 * the tick it started at since nothing ticks here. The stand-in shows an emote by printing a line.
 */
package net.minecraft;

import com.zigythebird.playeranimcore.animation.Animation;

import io.github.kosmx.emotes.main.mixinFunctions.IPlayerEntity;

import java.util.UUID;

public class class_742 implements IPlayerEntity {

    private final UUID uuid;
    private final String name;
    private final double x;
    private volatile Playing emote;

    public class_742(UUID uuid, String name, double x) {
        this.uuid = uuid;
        this.name = name;
        this.x = x;
    }

    public UUID method_5667() {
        return uuid;
    }

    public String method_5820() {
        return name;
    }

    public float method_5739(class_742 other) {
        return (float) Math.abs(x - other.x);
    }

    public boolean isPlayingEmote() {
        return emote != null;
    }

    public Playing emotecraft$getEmote() {
        return emote;
    }

    /** Plays {@code animation} from {@code tick}, or stops the emote when it is null. */
    public void playEmote(Animation animation, float tick) {
        if (animation != null) System.out.println("* " + name + " plays " + animation.name() + " at tick " + tick);
        else if (emote != null) System.out.println("* " + name + " stops " + emote.getCurrentAnimationInstance().name());
        emote = animation == null ? null : new Playing(animation, tick);
    }
}
