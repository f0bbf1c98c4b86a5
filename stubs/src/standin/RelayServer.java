/*
 * Stand-in for the emote relay server, on 127.0.0.1 (port as the argument, default 8105). A client
 * says hello (type, protocol 1, uuid, room; else close 4000), answers a challenge with auth, the
 * account check being a sign-in service that always accepts, and gets welcome. Each room member
 * hears its peer count on every change. A binary frame (flag, target UUID if the flag is 1, packet)
 * goes to the target or to the room's other members, with the sender's UUID in front. A newer
 * connection of the same UUID closes the older one with 4001.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class RelayServer extends WebSocketServer {

    /** One connection's state; room is set once it is welcomed. */
    private static final class Member {
        UUID uuid;
        String helloRoom;
        String room;
    }

    private final Map<UUID, WebSocket> byUuid = new HashMap<>();

    public RelayServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
        // The library's selector can lose a write demand made while it ends the connection's last
        // write, leaving the message queued; the ping sent every 2 seconds writes it out.
        setConnectionLostTimeout(2);
    }

    public static void main(String[] args) {
        var server = new RelayServer(args.length > 0 ? Integer.parseInt(args[0]) : 8105);
        server.start();
        System.out.println("Relay stand-in on ws://127.0.0.1:" + server.getPort());
    }

    @Override
    public synchronized void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Member());
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        Member member = conn.getAttachment();
        JsonObject msg;
        try {
            msg = JsonParser.parseString(text).getAsJsonObject();
        } catch (Exception e) {
            return;
        }
        var type = msg.has("type") ? msg.get("type").getAsString() : "";
        if (type.equals("hello") && member.uuid == null) {
            try {
                if (msg.get("protocol").getAsInt() != 1) throw new IllegalArgumentException("protocol");
                member.uuid = UUID.fromString(msg.get("uuid").getAsString());
                member.helloRoom = msg.get("room").getAsString();
            } catch (Exception e) {
                conn.close(4000, "bad hello");
                return;
            }
            var older = byUuid.put(member.uuid, conn);
            if (older != null) {
                leave(older);
                // Closed off this lock: a closing connection holds its own lock while onClose waits for this one.
                Thread.ofVirtual().start(() -> older.close(4001, "replaced"));
            }
            var challenge = new JsonObject();
            challenge.addProperty("type", "challenge");
            challenge.addProperty("serverId", UUID.randomUUID().toString().replace("-", ""));
            conn.send(challenge.toString());
        } else if (type.equals("auth") && member.uuid != null && member.room == null) {
            conn.send("{\"type\":\"welcome\"}");
            member.room = member.helloRoom;
            tellPeers(member.room);
        }
    }

    @Override
    public synchronized void onMessage(WebSocket conn, ByteBuffer frame) {
        Member member = conn.getAttachment();
        if (member.room == null || !frame.hasRemaining()) return;
        var target = frame.get() == 1 ? new UUID(frame.getLong(), frame.getLong()) : null;
        var out = ByteBuffer.allocate(16 + frame.remaining())
                .putLong(member.uuid.getMostSignificantBits()).putLong(member.uuid.getLeastSignificantBits())
                .put(frame).flip();
        for (var other : getConnections()) {
            Member to = other.getAttachment();
            if (other == conn || to == null || !member.room.equals(to.room)) continue;
            if (target == null || target.equals(to.uuid)) other.send(out.duplicate());
        }
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Member member = conn.getAttachment();
        if (member != null && member.uuid != null) byUuid.remove(member.uuid, conn);
        leave(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("Relay: " + ex);
    }

    @Override
    public void onStart() {
    }

    private void leave(WebSocket conn) {
        Member member = conn.getAttachment();
        if (member == null || member.room == null) return;
        var room = member.room;
        member.room = null;
        tellPeers(room);
    }

    /** Sends each member of {@code room} how many others are in it. */
    private void tellPeers(String room) {
        var members = getConnections().stream()
                .filter(c -> c.getAttachment() != null && room.equals(((Member) c.getAttachment()).room))
                .toList();
        for (var member : members) {
            if (member.isOpen()) member.send("{\"type\":\"room\",\"peers\":" + (members.size() - 1) + "}");
        }
    }
}
