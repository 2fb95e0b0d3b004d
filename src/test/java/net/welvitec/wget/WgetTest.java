/*
 * Drives the plugin end to end through the stub server by pointing System.out at a buffer and
 * typing console lines, then checking what was printed and what changed on disk. The /wget tests
 * serve replies from a local JDK HttpServer. A latch can hold that reply, which shows the command
 * returns before the download ends. prints polls the buffer because download replies come from
 * another thread. Tests that write config.yml or set proxy properties call Server.start again,
 * since the plugin reads them only when it is enabled.
 */
package net.welvitec.wget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Loads the plugin as the stand-in server's start does (working directory: target/) and types console lines at it.
class WgetTest {
    /**
     * This is the relative path the JavaPlugin stub derives for a plugin named wget, so writing or
     * deleting it here changes what the next Server.start reads.
     */
    static final Path CONFIG = Path.of("plugins/wget/config.yml");
    /**
     * The word is shaped like a UUID, so Server.console treats a line that starts with it as sent
     * by that player, not by the console.
     */
    static final String PLAYER = "1b4e28ba-2fa1-11d2-883f-0016d3cca427";

    @TempDir
    Path dir;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Captured when the test instance is built, before start redirects System.out, so stop can put
     * the real stream back.
     */
    final PrintStream stdout = System.out;
    HttpServer http;
    /**
     * A count of zero makes await return at once, so handlers reply immediately unless a test
     * swaps in a latch of one first.
     */
    CountDownLatch hold = new CountDownLatch(0);
    Server server;

    @BeforeEach
    void start() throws Exception {
        // Deleted first so a config written by an earlier test, such as the whitelist one, does
        // not carry over.
        Files.deleteIfExists(CONFIG);
        // Autoflush makes each println reach the buffer at once, so out.toString() sees it.
        System.setOut(new PrintStream(out, true));
        server = Server.start();
    }

    @AfterEach
    void stop() {
        System.setOut(stdout);
        // The proxy properties are JVM-wide, so if they stayed set, later tests would send their
        // HTTP through a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (http != null) {
            http.stop(0);
        }
    }

    String type(String line) {
        // The reset makes the returned text hold only what this line printed before console
        // returned; output from a download thread can land after that.
        out.reset();
        server.console(line);
        return out.toString();
    }

    // Waits up to 10 s for the console to print the text: /wget replies from the download's own thread.
    boolean prints(String text) throws InterruptedException {
        // 1000 sleeps of 10 ms give the 10 s bound. The whole buffer since the last type call
        // counts, not only new output.
        for (int i = 0; i < 1000 && !out.toString().contains(text); i++) {
            Thread.sleep(10);
        }
        return out.toString().contains(text);
    }

    // Serves every path on 127.0.0.1 with the given reply, once hold is released (at most 5 s); returns host:port.
    String serve(int code, String body) throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reports below.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            try {
                // A timeout or an interrupt is ignored, so after at most 5 s the reply is sent
                // anyway.
                hold.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            // The char count is used as the content length, which matches the byte count only for
            // ASCII bodies like these. A length of 0, as for the empty 404 body, makes the JDK
            // server send the body chunked.
            exchange.sendResponseHeaders(code, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        http.start();
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    @Test
    void wgetSavesTheServedFile() throws Exception {
        hold = new CountDownLatch(1);
        String host = serve(200, "plugin bytes");
        // The output is empty while the handler still waits on hold. This shows the command
        // returned without blocking on the download.
        assertEquals("", type("wget " + host + "/a.jar " + dir.resolve("a.jar")), "the server waited for the download");
        hold.countDown();
        assertTrue(prints("Successfully downloaded"));
        assertEquals("plugin bytes", Files.readString(dir.resolve("a.jar")));
    }

    @Test
    void wgetReportsErrors() throws Exception {
        String host = serve(404, "");
        type("wget http://" + host + "/a.jar " + dir.resolve("a.jar"));
        assertTrue(prints("Server replied HTTP code: 404"));
        type("wget https://" + host + "/a.jar " + dir.resolve("a.jar"));
        assertTrue(prints("ERROR: "), "https:// was not kept");
        assertTrue(type("wget " + host + "/a.jar").startsWith("Usage: /wget"));
        // Nothing is expected to listen on port 1, so the connection fails.
        type("wget 127.0.0.1:1/a.jar " + dir.resolve("a.jar"));
        // startsWith shows the error is the first thing printed after type reset the buffer.
        assertTrue(prints("ERROR: ") && out.toString().startsWith("ERROR: "));
    }

    @Test
    void lsListsFilesAndSubdirectories() throws Exception {
        Files.createDirectories(dir.resolve("sub"));
        Files.writeString(dir.resolve("a.txt"), "a");
        Files.writeString(dir.resolve("sub/b.txt"), "b");
        String listing = type("ls " + dir);
        // Top-level entries are indented four spaces and directories end in a slash; the d
        // argument below lists nested entries eight spaces deep.
        assertTrue(listing.contains("    a.txt\n") && listing.contains("    sub/\n"), listing);
        assertFalse(listing.contains("b.txt"), listing);
        assertTrue(type("ls " + dir + " d").contains("        b.txt\n"));
        assertEquals("No such directory.\n", type("ls " + dir.resolve("none")));
        assertEquals("That is a file, not a directory.\n", type("ls " + dir.resolve("a.txt")));
        assertTrue(type("ls").startsWith("Usage: /ls"));
    }

    @Test
    void rmDeletesAFileOnly() throws Exception {
        Files.writeString(dir.resolve("a.txt"), "a");
        assertEquals("File deleted: a.txt\n", type("rm " + dir.resolve("a.txt")));
        assertFalse(Files.exists(dir.resolve("a.txt")));
        assertEquals("No such file.\n", type("rm " + dir.resolve("a.txt")));
        assertTrue(type("rm " + dir).contains("/rmdir"));
        assertTrue(Files.exists(dir));
    }

    @Test
    void rmdirDeletesATree() throws Exception {
        Files.createDirectories(dir.resolve("t/sub"));
        Files.writeString(dir.resolve("t/sub/b.txt"), "b");
        Files.writeString(dir.resolve("a.txt"), "a");
        String report = type("rmdir " + dir.resolve("t") + " d");
        assertTrue(report.contains("File is deleted: " + dir.resolve("t/sub/b.txt")), report);
        assertTrue(report.contains("Directory is deleted: " + dir.resolve("t/sub")), report);
        assertTrue(report.endsWith("Directory deleted: t\n"), report);
        assertFalse(Files.exists(dir.resolve("t")));
        assertTrue(type("rmdir " + dir.resolve("a.txt")).contains("/rm"));
        assertEquals("No such directory.\n", type("rmdir " + dir.resolve("t")));
    }

    @Test
    void cpCopiesFilesAndTrees() throws Exception {
        Files.createDirectories(dir.resolve("t/sub"));
        Files.writeString(dir.resolve("t/sub/b.txt"), "b");
        // The parent folder new does not exist yet, so this also checks that cp creates it.
        type("cp " + dir.resolve("t/sub/b.txt") + " " + dir.resolve("new/c.txt"));
        assertEquals("b", Files.readString(dir.resolve("new/c.txt")));
        type("cp " + dir.resolve("t") + " " + dir.resolve("t2"));
        assertEquals("b", Files.readString(dir.resolve("t2/sub/b.txt")));
        assertTrue(type("cp " + dir.resolve("none") + " " + dir.resolve("x")).startsWith("Cannot find "));
        assertTrue(type("cp " + dir.resolve("t")).startsWith("Usage: /cp"));
    }

    @Test
    void aPlayerWithoutPermissionIsRefused() {
        // A player without op gets false from hasPermission.
        assertEquals("You do not have permission to use this command.\n", type(PLAYER + " ls " + dir));
    }

    @Test
    void theWhitelistLimitsPlayersOnly() throws Exception {
        // The console is not a Player, so the final check shows the whitelist does not block it.
        Files.writeString(CONFIG, "require-whitelist: true\nwhitelist:\n- " + PLAYER + "\n");
        server = Server.start();
        assertTrue(type("op " + PLAYER + " ls " + dir).startsWith(dir + "/"));
        assertEquals("You must be on the UUID whitelist in order to use wget.\n",
                type("op 00000000-0000-0000-0000-000000000001 ls " + dir));
        assertTrue(type("ls " + dir).startsWith(dir + "/"));
    }

    @Test
    void theListingCheckCanRecallThisVersion() throws Exception {
        List<String> log = new ArrayList<String>();
        // This is the same global logger that the JavaPlugin stub returns for the plugin named
        // wget, so it catches the plugin's startup messages.
        Logger logger = Logger.getLogger("wget");
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        logger.addHandler(handler);
        // The proxy properties make plain-http requests go to the local server, which answers any
        // URL the plugin's check asks for.
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Only the port part of host:port is kept for http.proxyPort.
        System.setProperty("http.proxyPort", serve(200, "wget-latest=1.4\n").split(":")[1]);
        server = Server.start();
        assertTrue(log.contains("Version outdated! Newest: 1.4"), log.toString());
        assertTrue(type("ls " + dir).startsWith(dir + "/"));
        http.stop(0);
        System.setProperty("http.proxyPort", serve(200, "wget-recalled-if-not=1.4\n").split(":")[1]);
        server = Server.start();
        // The handler is removed because the logger is JVM-global and would keep adding to this
        // test's list.
        logger.removeHandler(handler);
        // The second reply leaves the plugin disabled, so the stub's dispatch refuses the command.
        assertTrue(type("ls " + dir).contains("plugin wget is disabled"));
    }
}
