/*
 * Stand-in for the web SDK proxy, the maker's server that the web page talks to.
 * A WebSocket server on 127.0.0.1: when the program connects it sends STATE CONNECTED,
 * it prints every message that it receives, one a line, and sends each line typed on
 * its standard input to the program as it is.
 * Usage: WebSdkProxy PORT
 */
package stub;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.function.Consumer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class WebSdkProxy extends WebSocketServer {

    private final Consumer<String> received;

    public WebSdkProxy(int port, Consumer<String> received) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.received = received;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.send("{\"method\":\"STATE\",\"params\":{\"state\":\"CONNECTED\"}}");
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        received.accept(message);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.err.println("program disconnected: " + code + " " + reason);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
        System.err.println("web SDK proxy listening on 127.0.0.1:" + getPort());
        LoadingService.writeQueuedEvery100Ms(this);
    }

    public static void main(String[] args) throws Exception {
        WebSdkProxy proxy = new WebSdkProxy(Integer.parseInt(args[0]), System.out::println);
        proxy.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            proxy.broadcast(line);
        }
        proxy.stop();
    }
}
