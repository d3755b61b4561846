package com.cysatix.ravkavsdk.desktop;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import com.cysatix.ravkavlibrary.Ravkav.FinishStatus;

import stub.LoadingService;

/** Loads on the card reader and loading service stand-ins (stubs/). */
public class RavKavDesktopLoadManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /**
     * One instance serves every test, which is why each helper waits for it to go inactive before
     * returning.
     */
    private final RavKavDesktopLoadManager manager = RavKavDesktopLoadManager.getInstance();
    private File card;
    private CardTerminal terminal;

    @Before
    public void insertCard() throws Exception {
        File readers = folder.newFolder("readers");
        System.setProperty("stub.readers", readers.getPath());
        File reader = new File(readers, "SCR3500 A");
        reader.mkdir();
        card = new File(reader, "card");
        Files.writeString(card.toPath(), "A00000000401\n0102030405\n");
        // Only one reader folder exists, so it is the first listed terminal.
        terminal = TerminalFactory.getDefault().terminals().list().get(0);
    }

    /**
     * Only the final result reaches the queue; onPreLoad is ignored.
     */
    private static RavKavDesktopLoadManager.RavKavLoadCallbacks callbacks(BlockingQueue<JSONObject> results) {
        return new RavKavDesktopLoadManager.RavKavLoadCallbacks() {
            @Override
            public void onPreLoad() {
            }

            @Override
            public void onPostLoad(JSONObject result) {
                results.add(result);
            }
        };
    }

    /** Runs one load and waits until the manager has released it. */
    private JSONObject load(String endpoint) throws Exception {
        BlockingQueue<JSONObject> results = new LinkedBlockingQueue<>();
        manager.load(terminal, callbacks(results), endpoint);
        // Gives null after ten seconds without a result, which the next line reports as "no
        // result".
        JSONObject result = results.poll(10, SECONDS);
        assertNotNull("no result", result);
        while (manager.isActive()) {
            Thread.sleep(10);
        }
        return result;
    }

    private JSONObject loadWithScript(String... script) throws Exception {
        // Port 0 lets the system choose a free port; startServer returns once getPort reports it.
        LoadingService service = new LoadingService(0, List.of(script));
        RavKavDesktopServiceTest.startServer(service);
        JSONObject result = load("ws://127.0.0.1:" + service.getPort() + "/");
        // the socket's close reaches the manager before the next load starts
        while (!service.getConnections().isEmpty()) {
            Thread.sleep(10);
        }
        service.stop();
        return result;
    }

    /** A null cause or retry stands for a key that the result lacks. */
    private static void assertResult(JSONObject result, FinishStatus status, Integer cause, Boolean retry) {
        assertNotNull("no result", result);
        assertEquals(result.toString(), status, result.get("finish_status"));
        // opt gives null for a missing key, so a null cause or retry asserts that the key is
        // absent.
        assertEquals(result.toString(), cause, result.opt("cause"));
        assertEquals(result.toString(), retry, result.opt("retry_enabled"));
    }

    @Test
    public void loadingServiceErrorsEndTheLoad() throws Exception {
        // READ RECORD of a record the card lacks: 6A83
        JSONObject result = loadWithScript("00A4040006A00000000401", "00B2050400");
        assertResult(result, FinishStatus.LOAD_ERROR, 0x6A83, false);
        assertEquals("[1,0]", result.getJSONArray("cause_args").toString());

        // Lines starting with '{' go to the manager exactly as written, so these three check how
        // the manager maps raw service actions to causes, all expected to be retryable.
        assertResult(loadWithScript("{\"action\":1,\"arguments\":[5]}"), FinishStatus.LOAD_ERROR, 1003, true);
        assertResult(loadWithScript("{\"action\":7}"), FinishStatus.LOAD_ERROR, 1007, true);
        assertResult(loadWithScript("{\"action\":3}"), FinishStatus.LOAD_ERROR, 1006, true);
        // 'close' makes the service close the socket after the SELECT batch, in the middle of the
        // load.
        assertResult(loadWithScript("00A4040006A00000000401", "close"), FinishStatus.IO_ERROR, 1008, true);
    }

    @Test
    public void connectionErrorsEndTheLoad() throws Exception {
        int freePort;
        // Binding port 0 and closing the socket at once leaves a port that nothing listens on for
        // the loads below.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        assertResult(load("ws://127.0.0.1:" + freePort + "/"), FinishStatus.IO_ERROR, 1009, true);
        // The space makes the endpoint an invalid URI, expected to be not retryable, unlike the
        // connection that is refused above.
        assertResult(load("ws://127.0.0.1:" + freePort + "/not a uri"), FinishStatus.IO_ERROR, 1001, false);

        // With the card file gone the reader has no card; the expected result has no cause key at
        // all.
        card.delete();
        assertResult(load("ws://127.0.0.1:" + freePort + "/"), FinishStatus.IO_ERROR, null, true);
    }

    @Test
    public void newLoadOrCancelEndsTheRunningLoad() throws Exception {
        // opens each load's socket and never sends, so a load on it stays running
        WebSocketServer silent = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            public void onMessage(WebSocket conn, String message) {
            }

            public void onError(WebSocket conn, Exception ex) {
            }

            public void onStart() {
            }
        };
        RavKavDesktopServiceTest.startServer(silent);
        String endpoint = "ws://127.0.0.1:" + silent.getPort() + "/";
        BlockingQueue<JSONObject> first = new LinkedBlockingQueue<>();
        manager.load(terminal, callbacks(first), endpoint);
        // Waits until the first load's socket is open, so that load is running when the next one
        // replaces it.
        while (silent.getConnections().isEmpty()) {
            Thread.sleep(10);
        }
        // the cancelled load's socket closes while the new load runs, and the new load goes on
        assertResult(loadWithScript("00A4040006A00000000401"), FinishStatus.SUCCESS, 0, false);
        // The replaced load's result is expected to carry CANCELLED with cause 2000 and no
        // retry_enabled key.
        assertResult(first.poll(10, SECONDS), FinishStatus.CANCELLED, 2000, null);

        BlockingQueue<JSONObject> second = new LinkedBlockingQueue<>();
        manager.load(terminal, callbacks(second), endpoint);
        // Cancelled straight after starting; unlike the replaced load, the result is expected to
        // have no cause, and the manager must already be inactive once it arrives.
        manager.cancel();
        assertResult(second.poll(10, SECONDS), FinishStatus.CANCELLED, null, null);
        assertFalse(manager.isActive());
        silent.stop();
    }
}
