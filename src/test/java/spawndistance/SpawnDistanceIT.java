/*
 * Starts one server process for the whole class in a fresh directory under target, with the built
 * plug-in, an accepted EULA and an offline flat world on a free loopback port, then joins two
 * players and makes Op an operator. A reader thread copies the merged console output into log, and
 * console polls log only from the length it had before writing, so a reply counts only if it
 * follows the command. The tests share this server, the players and the spawn at 0 4 0.
 */
package spawndistance;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.*;
import java.net.ServerSocket;
import java.nio.file.*;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the packaged plug-in in the CraftBukkit 1.8.8 server, typing on its console and joining players. */
public class SpawnDistanceIT {
    /**
     * StringBuffer because the reader thread appends while the test thread searches it.
     */
    static final StringBuffer log = new StringBuffer();
    static Path dir;
    static Process server;
    static Writer console;
    static GameClient op;
    static GameClient other;

    @BeforeClass
    public static void startServer() throws Exception {
        dir = Files.createTempDirectory(Paths.get("target"), "server");
        Files.createDirectories(dir.resolve("plugins"));
        Files.copy(Paths.get("target/SpawnDistance.jar"), dir.resolve("plugins/SpawnDistance.jar"));
        Files.write(dir.resolve("eula.txt"), "eula=true\n".getBytes(UTF_8));
        int port;
        // Asks the system for a free port, then closes the socket so the server can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Files.write(dir.resolve("server.properties"), ("online-mode=false\nserver-ip=127.0.0.1\nserver-port=" + port
                + "\nlevel-type=FLAT\nnetwork-compression-threshold=-1\n").getBytes(UTF_8));
        // Whatever jar on the test classpath holds the Bukkit class becomes the child's classpath.
        String jar = new File(Bukkit.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        // --nojline lets commands written to standard input be read as plain lines.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", jar, "org.bukkit.craftbukkit.Main", "--nojline")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        console = new OutputStreamWriter(server.getOutputStream(), UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(server.getInputStream(), UTF_8))) {
                for (String line; (line = r.readLine()) != null;) {
                    log.append(line).append('\n');
                }
            } catch (IOException e) {
                log.append(e);
            }
        });
        reader.setDaemon(true);
        reader.start();
        awaitLog(0, "Done (");
        op = new GameClient(port, "Op");
        other = new GameClient(port, "x$y");
        console("op Op", "Opped Op");
        console("setworldspawn 0 4 0", "Set the world spawn point");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        console("stop", "Stopping");
        if (!server.waitFor(60, TimeUnit.SECONDS)) {
            server.destroyForcibly();
        }
    }

    static int console(String command, String reply) throws Exception {
        int mark = log.length();
        console.write(command + "\n");
        console.flush();
        return awaitLog(mark, reply);
    }

    static int awaitLog(int from, String text) throws InterruptedException {
        // Polls every 100 ms for up to two minutes, then fails showing the log since from.
        for (long end = System.currentTimeMillis() + 120000; log.indexOf(text, from) < 0; Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) {
                fail("no '" + text + "' in:\n" + log.substring(from));
            }
        }
        return log.indexOf(text, from);
    }

    @Test
    public void enablesAndReloads() throws Exception {
        awaitLog(0, "SpawnDistance] v1.0 is now enabled.");
        assertTrue(Files.exists(dir.resolve("plugins/SpawnDistance/config.yml")));
        // The enabled line must come after the reload's disabled line, so the one printed at
        // startup does not count.
        int mark = console("reload", "SpawnDistance] v1.0 is now disabled.");
        awaitLog(mark, "SpawnDistance] v1.0 is now enabled.");
    }

    @Test
    public void refusesTheConsole() throws Exception {
        console("sd", "This Command is only for Player!");
    }

    @Test
    public void refusesNonOperatorsAndWrongUsage() throws Exception {
        for (String command : new String[] {"/sd", "/sd Op"}) {
            other.chat(command);
            // A non-operator is refused the same way with or without a player argument.
            other.await("chat:", "You don't have permission to do that.");
            other.await("sound:", "mob.villager.no");
        }
        // With two arguments the expected reply is the usage message rather than the permission
        // one.
        other.chat("/sd a b");
        other.await("chat:", "Wrong Usage! Use: /sd <Player>");
        other.await("sound:", "mob.villager.no");
    }

    @Test
    public void togglesTheDistanceInTheActionBar() throws Exception {
        console("tp Op 30.0 4 40.0", "Teleported Op");
        op.chat("/sd");
        op.await("chat:", "Spawn distance display enabled.");
        // sqrt(30*30 + 40*40) = 50.0 from spawn at 0 4 0.
        op.await("bar:", "Distance to spawn: 50.0");
        console("tp Op 1.0 4 1.0", "Teleported Op");
        // sqrt(1 + 1) is 1.414..., and contains matches the leading 1.41 whatever digits follow.
        op.await("bar:", "Distance to spawn: 1.41");
        op.chat("/spawndistance");
        op.await("chat:", "Spawn distance display disabled.");
        // Awaiting the disable message has drained earlier bar events, so only ones sent after it
        // can fail this.
        op.assertNone("bar:");
    }

    @Test
    public void tellsAnotherPlayersDistance() throws Exception {
        console("tp x$y 6.0 4 8.0", "Teleported x$y");
        op.chat("/sd x$y");
        // sqrt(6*6 + 8*8) = 10.0.
        op.await("chat:", "x$y is 10.0 blocks from spawn.");
        op.chat("/sd nobody");
        op.await("chat:", "That player is not online.");
        op.await("sound:", "mob.villager.no");
    }

    @Test
    public void printsTheDistanceInChatWithoutTheActionBar() throws Exception {
        Path config = dir.resolve("plugins/SpawnDistance/config.yml");
        String text = new String(Files.readAllBytes(config), UTF_8);
        // Only that exact line changes; finally writes the original back and reloads so other
        // tests see the default.
        Files.write(config, text.replace("ActionBarMessage: true", "ActionBarMessage: false").getBytes(UTF_8));
        try {
            console("reload", "Reload complete.");
            console("tp Op 30.0 4 40.0", "Teleported Op");
            op.chat("/sd");
            op.await("chat:", "Distance to spawn: 50.0");
            op.assertNone("bar:");
        } finally {
            Files.write(config, text.getBytes(UTF_8));
            console("reload", "Reload complete.");
        }
    }
}
