package com.cysatix.ravkavsdk.desktop;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import stub.LoadingService;
import stub.WebSdkProxy;

/** The program started from its main in a child JVM, on the stand-ins in stubs/. */
public class RavKavDesktopServiceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	@Rule
	public Timeout timeout = Timeout.seconds(90);

	/**
	 * Filled on the proxy's threads; a blocking queue lets the test thread wait for each message.
	 */
	private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
	private final List<JSONObject> seen = new ArrayList<>();
	private WebSdkProxy proxy;
	private File readers;
	private Process program;

	@Before
	public void startProxy() throws Exception {
		proxy = new WebSdkProxy(0, message -> received.add(new JSONObject(message)));
		// Must return with the port known, since startProgram puts it into the program's ravkav:
		// argument.
		startServer(proxy);
		readers = folder.newFolder("readers");
	}

	@After
	public void stop() throws Exception {
		// Covers a test that failed before the program exited.
		if (program != null) {
			program.destroyForcibly();
		}
		proxy.stop();
	}

	static void startServer(org.java_websocket.server.WebSocketServer server) throws InterruptedException {
		server.start();
		// The server binds on its own thread; with port 0, getPort reads zero until the socket is
		// bound.
		while (server.getPort() <= 0) {
			Thread.sleep(10);
		}
	}

	private void startProgram() throws Exception {
		program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-Djava.security.properties=stubs/stub.security", "-Djavax.smartcardio.TerminalFactory.DefaultType=Stub",
				"-Dstub.readers=" + readers, "-cp", System.getProperty("java.class.path"),
				RavKavDesktopService.class.getName(), "ravkav:ws://127.0.0.1:" + proxy.getPort() + "/")
				.redirectErrorStream(true).redirectOutput(folder.newFile("program.log")).start();
	}

	/** The next message the proxy receives that matches; the ones before it are kept in seen. */
	private JSONObject await(Predicate<JSONObject> matches) throws InterruptedException {
		// Each poll waits up to 20 seconds, so a silence that long ends the loop and fails with
		// everything seen so far.
		for (JSONObject message; (message = received.poll(20, SECONDS)) != null; ) {
			seen.add(message);
			if (matches.test(message)) {
				return message;
			}
		}
		throw new AssertionError("not received; received: " + seen);
	}

	private static Predicate<JSONObject> state(String state) {
		return message -> "STATE".equals(message.optString("method")) && state.equals(message.getJSONObject("params").optString("state"));
	}

	private void disconnectAndAwaitExit() throws Exception {
		proxy.broadcast("{\"method\":\"STATE\",\"params\":{\"state\":\"DISCONNECTED\"}}");
		assertTrue(program.waitFor(20, SECONDS));
		assertEquals(0, program.exitValue());
		while (!proxy.getConnections().isEmpty()) {
			Thread.sleep(10);
		}
	}

	@Test
	public void loadsCardOnProxyRequest() throws Exception {
		Path card = Files.createDirectory(readers.toPath().resolve("SCR3500 A")).resolve("card");
		Files.writeString(card, "A00000000401\n0102030405060708090A\n");
		LoadingService service = new LoadingService(0, List.of("00A4040006A00000000401", "00B2010400",
				"00DC01040AAABBCCDDEEFF00112233", "00B2010400"));
		startServer(service);
		try {
			startProgram();
			// Fails for any version string other than this one.
			await(message -> "VERSION".equals(message.optString("method"))
					&& "0.1.4".equals(message.getJSONObject("params").getString("version")));
			// READY is expected because the reader made above holds a card.
			await(state("READY"));

			// The id comes back on the answer, which is how the result is picked out below.
			proxy.broadcast("{\"id\":\"7\",\"method\":\"SAMSERVER_ENDPOINT\",\"params\":{\"endpoint\":\"ws://127.0.0.1:"
					+ service.getPort() + "/\"}}");
			await(state("BUSY"));
			await(state("READY"));
			JSONObject result = await(message -> "7".equals(message.optString("id"))).getJSONObject("result");
			assertEquals(result.toString(), "SUCCESS", result.getString("finish_status"));
			// the record read after the update, followed by its GET RESPONSE's status word
			assertEquals("[\"AABBCCDDEEFF001122339000\"]", result.getJSONObject("result").getJSONArray("responses").toString());
			// UPDATE RECORD is written back into the card file, where record 1 is the line after
			// the AID.
			assertEquals("AABBCCDDEEFF00112233", Files.readAllLines(card).get(1));

			disconnectAndAwaitExit();
		} finally {
			service.stop();
		}
	}

	@Test
	public void requestWithoutCardStartsNoLoad() throws Exception {
		// A reader folder with no card file, so NO_CARD is expected.
		Files.createDirectory(readers.toPath().resolve("SCR3500 A"));
		startProgram();
		await(state("NO_CARD"));
		// Nothing listens on this endpoint, since no load is expected to start.
		proxy.broadcast("{\"id\":\"8\",\"method\":\"SAMSERVER_ENDPOINT\",\"params\":{\"endpoint\":\"ws://127.0.0.1:9/\"}}");
		disconnectAndAwaitExit();
		// Collects what is still queued, so messages that arrived after the request are checked
		// too.
		received.drainTo(seen);
		assertFalse(seen.toString(), seen.stream().anyMatch(state("BUSY").or(message -> message.has("result"))));
	}
}
