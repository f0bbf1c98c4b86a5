/*
 * Stand-in for the emote library's network packet. Bytes: the purpose's ordinal; for STREAM the
 * animation's UUID, its name (length and UTF-8), the tick and the player's UUID; for STOP the
 * stopped emote's UUID and the player's UUID. UUIDs are two longs.
 */
package io.github.kosmx.emotes.common.network;

import com.zigythebird.playeranimcore.animation.Animation;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class EmotePacket {

    /** What a packet says. */
    public static final class NetData {
        public PacketTask purpose;
        public Animation emoteData;
        public float tick;
        public UUID player;
        public UUID stopEmoteID;
        /** A stop that must end the emote whatever the player is doing. */
        public boolean isForced;
    }

    public final NetData data;

    private EmotePacket(NetData data) {
        this.data = data;
    }

    /** Reads a packet; fails on bytes that hold none. */
    public EmotePacket(ByteBuf buf) {
        this(new NetData());
        data.purpose = PacketTask.values()[buf.readByte()];
        if (data.purpose == PacketTask.STREAM) {
            var id = readUuid(buf);
            var name = new byte[buf.readInt()];
            buf.readBytes(name);
            data.emoteData = new Animation(id, new String(name, StandardCharsets.UTF_8));
            data.tick = buf.readFloat();
        } else {
            data.stopEmoteID = readUuid(buf);
        }
        data.player = readUuid(buf);
    }

    public void write(ByteBuf buf) {
        buf.writeByte(data.purpose.ordinal());
        if (data.purpose == PacketTask.STREAM) {
            writeUuid(buf, data.emoteData.uuid());
            var name = data.emoteData.name().getBytes(StandardCharsets.UTF_8);
            buf.writeInt(name.length).writeBytes(name);
            buf.writeFloat(data.tick);
        } else {
            writeUuid(buf, data.stopEmoteID);
        }
        writeUuid(buf, data.player);
    }

    private static UUID readUuid(ByteBuf buf) {
        return new UUID(buf.readLong(), buf.readLong());
    }

    private static void writeUuid(ByteBuf buf, UUID id) {
        buf.writeLong(id.getMostSignificantBits()).writeLong(id.getLeastSignificantBits());
    }

    public static final class Builder {

        private final NetData data = new NetData();
        private int sizeLimit = Integer.MAX_VALUE;

        public Builder configureToStreamEmote(Animation emote, UUID player) {
            data.purpose = PacketTask.STREAM;
            data.emoteData = emote;
            data.player = player;
            return this;
        }

        public Builder configureEmoteTick(float tick) {
            data.tick = tick;
            return this;
        }

        public Builder configureToSendStop(UUID emoteId, UUID player) {
            data.purpose = PacketTask.STOP;
            data.stopEmoteID = emoteId;
            data.player = player;
            return this;
        }

        /** The largest packet that build accepts; the stand-in does not read the flag. */
        public Builder setSizeLimit(int sizeLimit, boolean flag) {
            this.sizeLimit = sizeLimit;
            return this;
        }

        public NetData data() {
            return data;
        }

        /** The packet; fails when its bytes exceed the size limit. */
        public EmotePacket build() {
            var packet = new EmotePacket(data);
            var buf = Unpooled.buffer();
            try {
                packet.write(buf);
                if (buf.readableBytes() > sizeLimit) throw new IllegalStateException("Packet exceeds " + sizeLimit + " bytes");
            } finally {
                buf.release();
            }
            return packet;
        }
    }
}
