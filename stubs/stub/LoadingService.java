/*
 * Stand-in for the loading service, the card issuer's server that drives a load.
 * A WebSocket server on 127.0.0.1; each connection is one load, run from a script file:
 * one line per batch, the batch's APDUs in hex separated by spaces. A line starting with
 * '{' is sent as it is, and a line 'close' closes the socket. Each batch is sent as action 1
 * with the APDUs in base64; the responses of the action 2 reply are printed in hex. A response
 * whose status word is not 9000 ends the load with action 4; after the last line it
 * ends with action 3, the last batch's responses in its result.
 * Usage: LoadingService PORT SCRIPT
 */
package stub;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoadingService extends WebSocketServer {

    private final List<String> script;

    /** One connection's place in the script. */
    private static class Load {
        Iterator<String> lines;
        int batch = -1;
        JSONArray responses = new JSONArray();
    }

    public LoadingService(int port, List<String> script) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.script = script;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Load load = new Load();
        load.lines = script.stream().filter(line -> !line.isBlank()).iterator();
        conn.setAttachment(load);
        next(conn, load);
    }

    private void next(WebSocket conn, Load load) {
        if (!load.lines.hasNext()) {
            conn.send(new JSONObject().put("action", 3).put("cause", 0)
                    .put("result", new JSONObject().put("responses", load.responses)).toString());
            return;
        }
        String line = load.lines.next().trim();
        if (line.startsWith("{")) {
            conn.send(line);
        } else if (line.equals("close")) {
            conn.close();
        } else {
            load.batch++;
            JSONArray apdus = new JSONArray();
            for (String apdu : line.split("\\s+")) {
                apdus.put(Base64.getEncoder().encodeToString(HexFormat.of().parseHex(apdu)));
            }
            conn.send(new JSONObject().put("action", 1).put("arguments", apdus).toString());
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Load load = conn.getAttachment();
        JSONArray arguments = new JSONObject(message).getJSONArray("arguments");
        load.responses = new JSONArray();
        for (int i = 0; i < arguments.length(); i++) {
            byte[] response = Base64.getUrlDecoder().decode(arguments.getString(i));
            String hex = HexFormat.of().withUpperCase().formatHex(response);
            System.out.println("batch " + load.batch + " response " + i + ": " + hex);
            load.responses.put(hex);
            int sw = response.length < 2 ? 0 : (response[response.length - 2] & 0xFF) << 8 | response[response.length - 1] & 0xFF;
            if (sw != 0x9000) {
                conn.send(new JSONObject().put("action", 4).put("cause", sw)
                        .put("cause_args", new JSONArray().put(load.batch).put(i))
                        .put("retry_enabled", false).toString());
                return;
            }
        }
        next(conn, load);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("load closed: " + code + " " + reason);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
        System.out.println("loading service listening on 127.0.0.1:" + getPort());
        writeQueuedEvery100Ms(this);
    }

    /**
     * Java-WebSocket 1.6.0 can leave a message queued and unsent until the next write, when it is
     * sent while the selector thread ends the write before it; a write asked for every 100 ms
     * sends it on. Both stand-ins start this when they start.
     */
    static void writeQueuedEvery100Ms(WebSocketServer server) {
        new Timer("write queued", true).schedule(new TimerTask() {
            @Override
            public void run() {
                for (WebSocket conn : server.getConnections()) {
                    server.onWriteDemand(conn);
                }
            }
        }, 100, 100);
    }

    public static void main(String[] args) throws Exception {
        new LoadingService(Integer.parseInt(args[0]), Files.readAllLines(Paths.get(args[1]))).start();
    }
}
