/*
 * Bridges a web socket to the web SDK and the card reader. Reader state changes from CardObserver
 * are forwarded as 'state' messages, and incoming 'state' and sam-server-endpoint requests are
 * handled. Requests are JSON objects with id, method and params fields, and replies carry id and
 * result instead. A load request is accepted only while the reader is ready: it marks the
 * connector busy and pauses the observer, and the load manager later calls onPostLoad, which
 * restores ready, replies with the saved request id and resumes the observer. Socket failure, a
 * closed socket, a disconnected peer, or no connected message within the timeout all end the
 * process.
 */
package com.cysatix.ravkavsdk.desktop;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ws.WebSocket;
import com.squareup.okhttp.ws.WebSocketCall;
import com.squareup.okhttp.ws.WebSocketListener;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import okio.Buffer;
import okio.BufferedSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class WebSdkConnector implements WebSocketListener, RavKavDesktopLoadManager.RavKavLoadCallbacks, CardObserver.CardStateListener {
	private static final Logger log = LogManager.getLogger();

	/**
	 * Single shared instance, created lazily by getInstance and reached both from
	 * RavKavDesktopService and from the load callbacks.
	 */
	private static WebSdkConnector _instance;
	
	/**
	 * Stays null until onOpen. sendMessage dereferences it, so any send before then only logs an
	 * error through its catch.
	 */
	private WebSocket webSocket = null;
	/**
	 * Last known reader state. It is kept even before the socket opens so it can be sent once the
	 * peer reports connected.
	 */
	private volatile String state = null;
	/**
	 * While true, onStateChange drops every update, so reader events during a load are not
	 * reported. It is set only after busy has been sent and cleared before ready is sent.
	 */
	private volatile boolean isBusy = false;
	private boolean isConnectedToWebSdk = false;
	/**
	 * Id of the load request in progress, echoed in the reply from onPostLoad. Only one load runs
	 * at a time, because a new request needs the state to be ready.
	 */
	private String lastMethodId = null;
	
	public static WebSdkConnector getInstance() {
		if (_instance == null) {
			_instance = new WebSdkConnector();
		}
		return _instance;
	}
	
	public void connect(String proxyUrl) {
		try {
			OkHttpClient client = new OkHttpClient();
			Request request = new Request.Builder()
								.url(proxyUrl)
								.build();
			WebSocketCall call = WebSocketCall.create(client, request);
			call.enqueue(this);			
		} catch(Exception e) {
			log.error("Failed creating web socket, process will terminate.", e);
			RavKavDesktopService.terminate();
		}
	}

	@Override
	public void onStateChange(String newState) {
		// Repeated states are skipped: the sequence ready, ready, busy sends only ready and then
		// busy. newState must not be null.
		if (newState.equals(state) || isBusy) {
			return;
		}
		state = newState;
		// Before the socket opens the state is only stored; handleStateMessage sends it once the
		// peer reports connected.
		if (webSocket != null) {
			try {
				sendStateMessage(state);	
			} catch (Exception e) {
				log.error("Unable to send update state message.", e);
			}
		}
	}

	@Override
	public void onOpen(WebSocket webSocket, Response response) {
		this.webSocket = webSocket;
		log.info("Web socket is now open, waiting for actions");
		// set a timer which will verify we managed to handshake
		// with the Web Sdk, terminating the process if not
		new Timer().schedule(new TimerTask() {
			
			@Override
			public void run() {
				if (!isConnectedToWebSdk) {
					log.error("Failed to connect to web sdk after timeout of {}, process will terminate", Config.PROXY_CONNECTION_TIMEOUT);
					RavKavDesktopService.terminate();
				}
			}
		}, Config.PROXY_CONNECTION_TIMEOUT);
	}

	@Override
	public void onFailure(IOException e, Response response) {
		log.error("Failed to open Web socket, process will terminate.", e);
		RavKavDesktopService.terminate();		
	}

	@Override
	public void onClose(int code, String reason) {
		log.info("Web socket was closed, process will terminate. code={}, reason={}", code, reason);
		RavKavDesktopService.terminate();
	}

	@Override
	public void onMessage(BufferedSource payload, WebSocket.PayloadType type) {
		try {
			// Reads the whole payload as UTF-8 whatever its payload type.
			String message = payload.readUtf8();
			payload.close();
			log.debug("Received message: {}", message);
			JSONObject messageJson = new JSONObject(message);
			// id is optional and becomes empty when absent, but method and params are required. If
			// either is missing, an exception is thrown, and the message is logged and dropped.
			String id = messageJson.optString(Constants.FIELD_ID);
			String method = messageJson.getString(Constants.FIELD_METHOD);
			JSONObject params = messageJson.getJSONObject(Constants.FIELD_PARAMS);
			if (Constants.METHOD_STATE.equals(method)) {
				handleStateMessage(params);
			}
			else if (Constants.METHOD_SAMSERVER_ENDPOINT.equals(method)) {
				handleSamserverEndpointMessage(id, params);
			}
			else {
				log.error("Received unknown method {}.", method);
			}
		} catch (Exception e) {
			log.error("Failed processing an action from web socket.", e);
		}
	}

	@Override
	public void onPong(Buffer payload) {
		log.debug("Web socket pong.");
	}

	private void handleStateMessage(JSONObject params) {
		String proxyState = params.getString("state");
		// On connected, the version is sent first and then the current state, which may still be
		// null if the reader has not reported yet.
		if (Constants.STATE_CONNECTED.equals(proxyState)) {
			log.info("Successfully connected with web sdk.");
			isConnectedToWebSdk = true;
			sendVersionMessage(Config.APP_VERSION);
			sendStateMessage(state);
		}
		else if (Constants.STATE_DISCONNECTED.equals(proxyState)) {
			log.info("Web sdk got disconnected, process will terminate.");
			RavKavDesktopService.terminate();
		}
	}

	private void handleSamserverEndpointMessage(String id, JSONObject params) {
		// Requests that arrive while the reader is not ready, including during another load, are
		// rejected without any reply.
		if (!Constants.STATE_READY.equals(state)) {
			log.error("Request to load from sam server endpoint when card reader is not ready.");
			return;
		}
		try {
			// The order matters here: busy must be sent before isBusy is set, because
			// onStateChange ignores every change while busy.
			onStateChange(Constants.STATE_BUSY);
			isBusy = true;
			lastMethodId = id;
			CardObserver.getInstance().pauseObserver();
			String transactionKey = params.getString("endpoint");
			RavKavDesktopLoadManager.getInstance().load(CardObserver.getInstance().getCardTerminal(), this, transactionKey);
		}
		catch (Exception e) {
			log.error("Unable to start load from enpoint operation.", e);
			// isBusy is cleared before ready is reported, for the same reason, and then the
			// observer resumes so reader events flow again.
			isBusy = false;
			onStateChange(Constants.STATE_READY);
			CardObserver.getInstance().resumeObserver();
		}			
	}
	
	private void sendMessage(String id, String method, JSONObject params) {
		JSONObject message = new JSONObject();
		message.put(Constants.FIELD_ID, id);
		message.put(Constants.FIELD_METHOD, method);
		message.put(Constants.FIELD_PARAMS, params);
		sendMessage(message);
	}

	/**
	 * Reply form, which carries the request id and a result instead of method and params.
	 */
	private void sendMessage(String id, JSONObject result) {
		JSONObject message = new JSONObject();
		message.put(Constants.FIELD_ID, id);
		message.put(Constants.FIELD_RESULT, result);
		sendMessage(message);
	}

	private void sendMessage(JSONObject message) {
		try {
			Buffer buf = new Buffer();
			log.debug("Sending message: {}", message);
			// writeUtf8 returns the same buffer, so the full JSON text goes out as one text frame.
			webSocket.sendMessage(WebSocket.PayloadType.TEXT, buf.writeUtf8(message.toString()));
			buf.close();
		} catch(Exception e) {
			log.error("Unable to send message.", e);
		}		
	}
	
	private void sendStateMessage(String state) {
		JSONObject prm = new JSONObject();
		prm.put("state", state);
		sendMessage(null, Constants.METHOD_STATE, prm);
	}

	private void sendVersionMessage(String version) {
		JSONObject prm = new JSONObject();
		prm.put("version", version);
		sendMessage(null, Constants.METHOD_VERSION, prm);
	}
	
	@Override
	public void onPreLoad() {
		// nothing to do
	}

	@Override
	public void onPostLoad(JSONObject result) {
		isBusy = false;
		// Follows the same order as the error path: clear busy, send ready, then reply with the
		// saved id before reader polling resumes.
		onStateChange(Constants.STATE_READY);
		sendMessage(lastMethodId, result);
		CardObserver.getInstance().resumeObserver();
	}	
}
