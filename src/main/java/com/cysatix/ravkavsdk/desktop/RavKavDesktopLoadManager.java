package com.cysatix.ravkavsdk.desktop;

import com.cysatix.ravkavlibrary.Ravkav.FinishStatus;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ws.WebSocket;
import com.squareup.okhttp.ws.WebSocket.PayloadType;
import com.squareup.okhttp.ws.WebSocketCall;
import com.squareup.okhttp.ws.WebSocketListener;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import okio.Buffer;
import okio.BufferedSource;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation of loading procedure using websockets. In the procedure,
 * we talk to a loading-service over a web socket. For each message that is
 * sent from the server, we process it by sending the command APDUs to the card,
 * receiving their APDU responses and sending them back to the server using the
 * web socket.<br>
 * When operation is finished, either by success or failure, the loading-service
 * sends a finish message to the client, and the web-socket connection is closed.
 * <br>
 * Only 1 operation can be active at a time; starting a new one cancels the
 * previous one.<br>
 */
public class RavKavDesktopLoadManager implements WebSocketListener {
    private static final Logger log = LogManager.getLogger();

    /**
     * Created eagerly at class load; all load operations share this one instance and its fields.
     */
    private static RavKavDesktopLoadManager ourInstance = new RavKavDesktopLoadManager();

    public static RavKavDesktopLoadManager getInstance() {
        return ourInstance;
    }

    // GET RESPONSE command; its last byte (Le) is replaced with SW2 of the
    // previous response while more data is available
    private static final byte[] GET_RESPONSE_APDU = {0x00, (byte) 0xC0, 0x00, 0x00, 0x00};
    /**
     * Values of the "action" field in JSON messages; they must match the loading service's
     * numbering.
     */
    private static final int ACTION_SERVER_APDU_ARRAY = 1; // server is sending
														   // array of APDUs to
														   // client
    private static final int ACTION_CLIENT_APDU_RESPONSE_ARRAY = 2; // client is
																	// sending
																	// back
																	// array of
																	// APDU
																	// responses
																	// to
																	// server
    private static final int ACTION_SERVER_FINISH_SUCCESS = 3; // server is
															   // notifying
															   // client that
															   // the load
															   // operation
															   // has
															   // successfully
															   // finished
    private static final int ACTION_SERVER_FINISH_ERROR = 4; // server is
															 // notifying
															 // client that
															 // some error
															 // occurred
															 // during load
															 // operation

    private static final int CAUSE_UNKNOWN = 1000; // local exception occurred
												   // (except specific error
												   // below)
    private static final int CAUSE_BAD_KEY = 1001; // transaction key is not a
												   // valid URI
    private static final int CAUSE_BAD_MESSAGE_TYPE = 1002; // message from
															// server contained
															// bad type
    private static final int CAUSE_BAD_MESSAGE_STRUCTURE = 1003; // got a
																 // message from
																 // server
																 // with an APDU
																 // that could
																 // not be
																 // decoded
    private static final int CAUSE_CARD_CANT_TRANCIEVE = 1004; // the transceive
															   // command
															   // failed to run
															   // successfuly
    private static final int CAUSE_CARD_NO_RESPONSE = 1005; // got no response
															// from card,
															// should actually
															// never happen
    private static final int CAUSE_BAD_FINISH_MESSAGE = 1006; // got a finish
															  // message from
															  // the server
															  // without a
															  // cause field
    private static final int CAUSE_BAD_ACTION = 1007; // got a message from the
													  // server with a bad
													  // action ID
    private static final int CAUSE_UNKNOWN_SOCKET_CLOSE = 1008; // websocket was
																// closed in
																// the middle
																// of load
																// operation for
																// unknwon
																// reason
    private static final int CAUSE_UNKNOWN_SOCKET_ERROR = 1009; // websocket
																// failed for
																// unknown
																// reason

    private static final int CAUSE_OPERATION_REQUESTED_WHILE_EXECUTING = 2000; // a new
																			   // load
																			   // operation
																			   // was
																			   // started
																			   // while
																			   // this one
																			   // was
																			   // still
																			   // running

    private CardTerminal mCardTerminal;
    /**
     * These fields describe the single active operation, and closeAndClean resets all of them.
     */
    private Card mCard;
    private CardChannel mCardChannel;
    private WebSocket mWebSocket;
    // the call whose socket events reach this operation; events of any other call are dropped
    private WebSocketCall mWebSocketCall;
    /**
     * Null while an operation runs or when none is active; onClose and onFailure check it together
     * with mCallbacks.
     */
    private FinishStatus mFinishStatus;
    private boolean mIsWriting;
    private RavKavLoadCallbacks mCallbacks;

    private RavKavDesktopLoadManager() {
    }

    /*
     * Releases the card and the web socket and resets the operation state.
     */
    private void closeAndClean() {
    	// Safe to call repeatedly, since each resource is checked for null and then nulled.
    	log.info("Closing connections with card and web socket.");
        // disconnect card
        if (mCard != null) {
            try {
                // false leaves the card unreset; any failure here is ignored so the socket is
                // still closed.
                mCard.disconnect(false);
            } catch (Exception e) {
                // ignore
            } finally {
                mCard = null;
            }
        }

        // close web-socket
        if (mWebSocket != null) {
            try {
                // 1000 is the WebSocket normal-closure code.
                mWebSocket.close(1000, "RavKavLoadManager closeAndClean()");
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                mWebSocket = null;
            }
        }

        // clear callback
        mCallbacks = null;
        mIsWriting = false;
        mFinishStatus = null;
        mCardChannel = null;
        mWebSocketCall = null;
    }

    /*
     * Cancel the currently running load operation, if exists.
     */
    public synchronized void cancel() {
    	log.info("Cancelling current load operation.");
        // With no active operation mCallbacks is null, so nobody is notified and only cleanup
        // runs.
        setStatusAndRunPostLoad(FinishStatus.CANCELLED, null, null, null, null);
    }

    private void cancelImplicitCurrent() {
    	log.info("Load operation started while previous is active, cancelling previous.");
        // Reported to the old callbacks with cause 2000.
        setStatusAndRunPostLoad(FinishStatus.CANCELLED,null ,
                CAUSE_OPERATION_REQUESTED_WHILE_EXECUTING, null, null);
    }

    public boolean isActive() {
        return mIsWriting;
    }

    /*
     * Load transaction with specific key.
     */
    public synchronized void load(CardTerminal cardTerminal, RavKavLoadCallbacks callbacks,
            String transactionKey) {
        log.info("Starting load operation");

        // Must run before mCallbacks is replaced; otherwise the new caller would receive the old
        // operation's CANCELLED result.
        if (mIsWriting) {
            cancelImplicitCurrent();
        }

        this.mCallbacks = callbacks;
        this.mIsWriting = true;
        // get card
        this.mCardTerminal = cardTerminal;
        try {
            // "*" lets the reader pick any available protocol.
            this.mCard = this.mCardTerminal.connect("*");
            this.mCardChannel = this.mCard.getBasicChannel();
        } catch (Exception e) {
            log.error("Error connecting to card reader, load finished with IO_ERROR", e);
            // onPreLoad has not run yet, so the caller gets onPostLoad without a preceding
            // onPreLoad.
            setStatusAndRunPostLoad(FinishStatus.IO_ERROR, true, null, null, null);
            return;
        }

        try {
            connectWebSocket(transactionKey);
        } catch (Exception e) {
            log.error("Error connecting to loader service web socket, load finished with IO_ERROR", e);
            setStatusAndRunPostLoad(FinishStatus.IO_ERROR, true, CAUSE_UNKNOWN_SOCKET_ERROR, null, null);
        }
    }

    private void connectWebSocket(String transactionKey) throws IOException {
        // transform to URI
        URI uri;
        try {
            // The transaction key is the full WebSocket URL itself.
            uri = new URI(transactionKey);
        } catch (URISyntaxException e) {
            log.error("Got bad URI transaction key, load finished with IO_ERROR", e);
            // Reports retry_enabled false, unlike the other failures, and returns before
            // onPreLoad.
            setStatusAndRunPostLoad(FinishStatus.IO_ERROR, false,
                    CAUSE_BAD_KEY, null, null);
            return;
        }

        // run net transaction asyncronously.
        runPreLoad();
        // Connect to server
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(uri.toString()).build();
        WebSocketCall call = WebSocketCall.create(client, request);
        mWebSocketCall = call;
        // Asynchronous: load returns before the socket opens, and all listener callbacks arrive on
        // OkHttp threads.
        call.enqueue(new OperationSocketListener(call));
        // Shutdown stops new tasks but lets the already enqueued call run; each load builds its
        // own client.
        client.getDispatcher().getExecutorService().shutdown();
    }

    /**
     * mWebSocket stays null until here. A message handled before it is set fails at sendMessage
     * and ends in IO_ERROR with CAUSE_UNKNOWN.
     */
    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        log.info("Web socket is now open");
        // keep as member
        this.mWebSocket = webSocket;
    }

    /**
     * Handles one server message: an APDU batch gets exactly one reply, with responses in command
     * order, while a finish message ends the operation.
     */
    @Override
    public void onMessage(BufferedSource payload, PayloadType type)
            throws IOException {

        // the server should never sent binary data, so the type should always
        // be text.
        if (type != PayloadType.TEXT) {
            log.error("Received bad message type from web socket: {}", type);
            setStatusAndRunPostLoad(FinishStatus.LOAD_ERROR, true,
                    CAUSE_BAD_MESSAGE_TYPE, null, null);
            return;
        }

        // process the message
        try {
            // Reads the whole payload as one string before parsing.
            String message = payload.readUtf8();
            payload.close();

            log.debug("Received message from loading service {}", message);

            // parse message from server
            JSONObject msgIn = new JSONObject(message);

            // get action
            int action = msgIn.getInt("action");
            // Any APDU in the batch that cannot be decoded or sent ends the whole operation;
            // partial replies are never sent.
            if (action == ACTION_SERVER_APDU_ARRAY) {
                // server sent array of APDU's to give to the card, and it
                // expects
                // response - basically just forward this data to the card.

                // extract list of APDU's
                JSONArray apduArrayStr = msgIn.getJSONArray("arguments");

                // prepare response message
                JSONObject msgOut = new JSONObject();
                msgOut.put("action", ACTION_CLIENT_APDU_RESPONSE_ARRAY);
                JSONArray apduArray = new JSONArray();

                log.debug("Sending {} APDU commands to card reader.", apduArrayStr.length());

                // send all APDUs that were written
                for (int i = 0; i < apduArrayStr.length(); i++) {
                    // we expect them all to be encoded in base-64, so decode
                    byte[] apdu;
                    try {
                        // getString throws if the element is missing or not a string, which is
                        // reported as a bad message structure.
                        apdu = decodeBase64(apduArrayStr.getString(i));
                    } catch (Exception e) {
                        log.error("Got bad APDU in message from server, load finished with LOAD_ERROR", e);
                        // got message but it has bad arguments format
                        setStatusAndRunPostLoad(FinishStatus.LOAD_ERROR,
                                true, CAUSE_BAD_MESSAGE_STRUCTURE, null, null);
                        return;
                    }
                    byte[] apduResponse;
                    try {
                        // send APDU
                        log.debug("Sending APDU to reader: {}", Arrays.toString(apdu));
                        // the call to transmit may throw an error, so we catch
                        // error here
                        ResponseAPDU response = mCardChannel.transmit(new CommandAPDU(apdu));
                        apduResponse = response.getBytes();
                        // If the response data is empty, we need to call "get response" command again
                        // keep calling as long as get response returns more or error occurs
                        // fetch data from card and all subsequent "get response"
                        // commands (as long as response code stays 6C or 61)
                        if (response.getData().length == 0) {
                            // Any response without data, including a bare status word such as
                            // 9000, triggers at least one GET RESPONSE with Le 00.
                            log.debug("Got empty response APDU, sending GET_RESPONSE request.");
                            CommandAPDU getResponseCommand = new CommandAPDU(
                                    Arrays.copyOf(GET_RESPONSE_APDU, GET_RESPONSE_APDU.length));
                            ResponseAPDU responseSubsequent = mCardChannel.transmit(getResponseCommand);
                            byte[] subsResponseData = responseSubsequent.getData();
                            // 61 means more data is available and 6C means the length was wrong;
                            // in both cases SW2 carries the length to ask for.
                            while (responseSubsequent.getSW1() == 0x6c || responseSubsequent.getSW1() == 0x61) {
                                // continue to check remaining bytes
                                // getBytes() returns a copy, so the command is built again with the new Le
                                byte[] getResponseBytes = getResponseCommand.getBytes();
                                getResponseBytes[GET_RESPONSE_APDU.length - 1] = (byte) responseSubsequent.getSW2();
                                getResponseCommand = new CommandAPDU(getResponseBytes);
                                responseSubsequent = mCardChannel.transmit(getResponseCommand);
                                // Appends each further response's data. For example, 20 bytes and
                                // then 8 bytes give 28 bytes in total.
                                subsResponseData = Arrays.copyOf(subsResponseData, subsResponseData.length + responseSubsequent.getData().length);
                                System.arraycopy(responseSubsequent.getData(), 0, subsResponseData, subsResponseData.length - responseSubsequent.getData().length, responseSubsequent.getData().length);
                            }
                            // reached final response - copy to overall data
                            apduResponse = Arrays.copyOf(subsResponseData, subsResponseData.length + 2);
                            // After a 61xx, whose data GET RESPONSE fetched, the last GET RESPONSE's
                            // status word is appended, else the original command's. With 28 data
                            // bytes the array is 30 long, with SW1 at index 28 and SW2 at index 29.
                            ResponseAPDU statusResponse = response.getSW1() == 0x61 ? responseSubsequent : response;
                            apduResponse[subsResponseData.length] = (byte) statusResponse.getSW1();
                            apduResponse[subsResponseData.length + 1] = (byte) statusResponse.getSW2();
                        }
                        log.debug("Final response APDU is {}", Arrays.toString(apduResponse));
                    } catch (Exception e) {
                        // means some error occurred while transmitting to card
                        // or receiving
                        log.error("Error while reading from card, load finished with IO_ERROR", e);
                        setStatusAndRunPostLoad(FinishStatus.IO_ERROR, true,
                                CAUSE_CARD_CANT_TRANCIEVE, null, null);
                        return;
                    }
                    // no response?
                    if (apduResponse == null) {
                        log.error("Got no APDU response from card, load finished with IO_ERROR");
                        setStatusAndRunPostLoad(FinishStatus.IO_ERROR, true,
                                CAUSE_CARD_NO_RESPONSE, null, null);
                        return;
                    }
                    // add APDU response
                    apduArray.put(encodeBase64(apduResponse));
                }

                // An empty batch still gets a reply, with an empty arguments array.
                msgOut.put("arguments", apduArray);

                // finished the current loop iteration, send the response back
                // to the server
                log.debug("Sending response message to loading service: {}", msgOut);
                Buffer buf = new Buffer();
                mWebSocket.sendMessage(PayloadType.TEXT, buf.writeUtf8(msgOut.toString()));
                buf.close();
            } else if (action == ACTION_SERVER_FINISH_ERROR
                    || action == ACTION_SERVER_FINISH_SUCCESS) {

                // If the optional fields are absent, the defaults apply: retry is false and
                // cause_args and result are null.
                boolean retry_enabled = false;
                int cause = -1;
                JSONArray cause_args;
                JSONObject result;

                try {
                    // Get fields from message
                    cause = msgIn.getInt("cause");
                    cause_args = msgIn.optJSONArray("cause_args");
                    retry_enabled = msgIn.optBoolean("retry_enabled");
                    result = msgIn.optJSONObject("result");
                } catch (Exception e) {
                    log.error("Got bad finish message from server, load finished with LOAD_ERROR", e);
                    // minimal requirement for server to end up with
                    // ERROR/SUCEESS is that it sent cause field
                    // if it's not there, change status to error
                    setStatusAndRunPostLoad(FinishStatus.LOAD_ERROR, true,
                            CAUSE_BAD_FINISH_MESSAGE, null, null);
                    return;
                }

                // set finish status according to result
                FinishStatus finishStatus;
                // first, convert to FinishStatus
                switch (action) {
                case ACTION_SERVER_FINISH_ERROR:
                    finishStatus = FinishStatus.LOAD_ERROR;
                    break;
                case ACTION_SERVER_FINISH_SUCCESS:
                    finishStatus = FinishStatus.SUCCESS;
                    break;
                default:
                    // should never get here, other actions are handled above
                    finishStatus = FinishStatus.LOAD_ERROR;
                }
                log.info("Load finished with status={}, retry_enabled={}, cause={}, cause_args={}, result={}", finishStatus, retry_enabled, cause, cause_args, result);
                // use this finish status to close transaction and release
                // resources
                setStatusAndRunPostLoad(finishStatus, retry_enabled, cause,
                        cause_args, result);
            } else {
                // bad action
                log.error("Got bad action {} in message, load finished with LOAD_ERROR", action);
                // Any action outside 1, 3 and 4 ends the operation, including 2, which only the
                // client sends.
                setStatusAndRunPostLoad(FinishStatus.LOAD_ERROR, true,
                        CAUSE_BAD_ACTION, null, null);
                return;
            }
        } catch (Exception e) {
            // general exception
            log.error("Error while reading message, load finished with IO_ERROR", e);
            // Catches malformed JSON, a missing "action" field and send failures alike.
            setStatusAndRunPostLoad(FinishStatus.IO_ERROR, true,
                    CAUSE_UNKNOWN, null, null);
        }
    }

    @Override
    public void onPong(Buffer payload) {
        log.debug("Websocket Pong");
    }

    @Override
    public void onClose(int code, String reason) {
    	log.info("Websocket Closed " + reason);
        this.mWebSocket = null;
        // After a reported finish, closeAndClean has nulled mCallbacks, so the close it causes is
        // not reported again.
        if (mCallbacks != null && mFinishStatus == null) {
            log.error("Websocket was closed in middle of load operation, load finished with IO_ERROR");
            // socket got closed even though operation didn't reach finish
            // state - this is a bad thing. report this to client.
            setStatusAndRunPostLoad(FinishStatus.IO_ERROR, true,
                    CAUSE_UNKNOWN_SOCKET_CLOSE, null, null);
        }
    }

    @Override
    public void onFailure(IOException e, Response response) {
    	log.error("Websocket Error", e);
        // As in onClose, a failure after the operation has finished or been cleaned up is only
        // logged.
        if (mCallbacks != null && mFinishStatus == null) {
            log.error("Websocket failed in middle of load operation, load finished with IO_ERROR");
            // failure should be reported as IO_ERROR since it comes from
            // OKHTTP lib
            setStatusAndRunPostLoad(FinishStatus.IO_ERROR, true,
                    CAUSE_UNKNOWN_SOCKET_ERROR, null, null);
        }
    }

    /**
     * Every end of an operation passes through here. The callback fires at most once, because
     * closeAndClean nulls mCallbacks, and the card and socket are still open while onPostLoad
     * runs.
     */
    private void setStatusAndRunPostLoad(FinishStatus finishStatus,
            Boolean retry_enabled, Integer cause, JSONArray cause_args,
            JSONObject result) {
        this.mFinishStatus = finishStatus;

        if (mCallbacks != null) {
            // build result and pass it to onPostLoad
            JSONObject writeResult = new JSONObject();
            // With org.json, putting a null value removes the key, so absent arguments leave no
            // key in the result.
            writeResult.put("finish_status", finishStatus);
            writeResult.put("cause", cause);
            writeResult.put("cause_args", cause_args);
            writeResult.put("retry_enabled", retry_enabled);
            writeResult.put("result", result);
            mCallbacks.onPostLoad(writeResult);
        }
        closeAndClean();
    }

    private void runPreLoad() {
        if (mCallbacks != null) {
            mCallbacks.onPreLoad();
        }
    }

    //URL-safe base64 with padding appended
    private static String encodeBase64(byte[] toEncode) {
        // The URL-safe encoder omits padding, so it is added from length mod 3. For example, 1
        // byte gives 2 chars plus "==", 2 bytes give 3 chars plus "=", and 3 bytes need none.
        return Base64.encodeBase64URLSafeString(toEncode) + new String[] { "",
                "==", "=" }[toEncode.length % 3];
    }

    private static byte[] decodeBase64(String toDecode) {
        return Base64.decodeBase64(toDecode);
    }

    /**
     * One operation's socket listener: it hands the socket's events on only while that operation
     * is the active one, so a late event from an ended operation's socket cannot reach a newer one.
     */
    private class OperationSocketListener implements WebSocketListener {
        private final WebSocketCall mCall;

        OperationSocketListener(WebSocketCall call) {
            mCall = call;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (RavKavDesktopLoadManager.this) {
                if (mCall == mWebSocketCall) {
                    RavKavDesktopLoadManager.this.onOpen(webSocket, response);
                    return;
                }
            }
            // the operation ended before its socket opened
            try {
                webSocket.close(1000, "RavKavLoadManager operation ended");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onMessage(BufferedSource payload, PayloadType type) throws IOException {
            synchronized (RavKavDesktopLoadManager.this) {
                if (mCall == mWebSocketCall) {
                    RavKavDesktopLoadManager.this.onMessage(payload, type);
                    return;
                }
            }
            payload.close();
        }

        @Override
        public void onPong(Buffer payload) {
            RavKavDesktopLoadManager.this.onPong(payload);
        }

        @Override
        public void onClose(int code, String reason) {
            synchronized (RavKavDesktopLoadManager.this) {
                if (mCall == mWebSocketCall) {
                    RavKavDesktopLoadManager.this.onClose(code, reason);
                }
            }
        }

        @Override
        public void onFailure(IOException e, Response response) {
            synchronized (RavKavDesktopLoadManager.this) {
                if (mCall == mWebSocketCall) {
                    RavKavDesktopLoadManager.this.onFailure(e, response);
                }
            }
        }
    }

    //callback interface
    public interface RavKavLoadCallbacks {
        void onPreLoad();
        /**
         * May run on the caller's thread for early failures or on an OkHttp thread once the socket
         * is in use.
         */
        void onPostLoad(JSONObject result);
    }
}
