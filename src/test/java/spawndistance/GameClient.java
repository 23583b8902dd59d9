/*
 * Joins the server in the constructor by sending a handshake and a login start, skipping login
 * packets until login success, then hands the socket to a daemon reader thread. Received packets
 * become strings in events, which await consumes in order and assertNone only inspects. A broken
 * connection ends the reader and leaves a closed: event.
 */
package spawndistance;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.*;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.v1_8_R3.IChatBaseComponent;

import org.bukkit.ChatColor;
import org.bukkit.craftbukkit.v1_8_R3.util.CraftChatMessage;

/**
 * A player for the tests: speaks protocol 47 (1.8.8) over loopback, joins an offline-mode server with
 * compression off, answers keep-alives and queues what it receives as "chat:", "bar:" and "sound:" events.
 */
class GameClient {
    /**
     * Filled only by the reader thread; await removes entries, so events before a match are gone
     * for later calls.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private final DataOutputStream out;

    GameClient(int port, String name) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        out = new DataOutputStream(socket.getOutputStream());
        // Handshake fields: protocol version, host, port as two big-endian bytes (25565 gives 0x63
        // 0xDD), and next state 2 for login.
        send(0, varInt(47), string("127.0.0.1"), new byte[] {(byte)(port >> 8), (byte)port}, varInt(2));
        send(0, string(name));
        final DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        // Id 2 in the login state is login success; any earlier packet is discarded, and after it
        // the stream is in the play state.
        while (readVarInt(packet(in)) != 2) {
        }
        Thread reader = new Thread(() -> {
            try {
                for (;;) {
                    DataInputStream p = packet(in);
                    int id = readVarInt(p);
                    if (id == 0x00) {
                        // Echoing the keep-alive id back keeps the server from timing the player
                        // out.
                        send(0, varInt(readVarInt(p)));
                    } else if (id == 0x02) {
                        // The JSON text is flattened to legacy text and stripped of colour codes,
                        // so awaits match plain words.
                        String text = ChatColor.stripColor(CraftChatMessage.fromComponent(IChatBaseComponent.ChatSerializer.a(readString(p))));
                        // The byte after the JSON is the position; 2 is the action bar, as
                        // ActionBar sends.
                        events.add((p.readByte() == 2 ? "bar:" : "chat:") + text);
                    } else if (id == 0x29) {
                        events.add("sound:" + readString(p));
                    }
                }
            } catch (IOException e) {
                events.add("closed:" + e);
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Id 1 in play is a chat message; text starting with / runs as a command.
     */
    void chat(String message) throws IOException {
        send(1, string(message));
    }

    /** Takes events until one of the kind holds the text. */
    void await(String kind, String text) throws InterruptedException {
        String e;
        do {
            // The 20 second limit holds per poll, so a steady flow of unrelated events can stretch
            // the total wait.
            e = events.poll(20, TimeUnit.SECONDS);
            if (e == null) {
                fail("no " + kind + text);
            }
        } while (!e.startsWith(kind) || !e.contains(text));
    }

    void assertNone(String kind) throws InterruptedException {
        Thread.sleep(1000);
        for (String e : events) {
            assertFalse(e, e.startsWith(kind));
        }
    }

    /**
     * Synchronized because the reader thread answers keep-alives while the test thread sends chat;
     * without it two packets could interleave on the stream.
     */
    private synchronized void send(int id, byte[]... fields) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(varInt(id));
        for (byte[] f : fields) {
            body.write(f);
        }
        out.write(varInt(body.size()));
        body.writeTo(out);
        out.flush();
    }

    private static DataInputStream packet(DataInputStream in) throws IOException {
        return new DataInputStream(new ByteArrayInputStream(bytes(in)));
    }

    /**
     * Seven bits per byte, low group first, high bit set on all but the last: 300 gives 0xAC 0x02.
     */
    private static byte[] varInt(int v) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (; (v & ~0x7F) != 0; v >>>= 7) {
            b.write((v & 0x7F) | 0x80);
        }
        b.write(v);
        return b.toByteArray();
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int v = 0;
        int b;
        int shift = 0;
        do {
            b = in.readByte();
            v |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return v;
    }

    private static byte[] string(String s) throws IOException {
        byte[] u = s.getBytes(UTF_8);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(varInt(u.length));
        b.write(u);
        return b.toByteArray();
    }

    private static String readString(DataInputStream in) throws IOException {
        return new String(bytes(in), UTF_8);
    }

    private static byte[] bytes(DataInputStream in) throws IOException {
        byte[] b = new byte[readVarInt(in)];
        in.readFully(b);
        return b;
    }
}
