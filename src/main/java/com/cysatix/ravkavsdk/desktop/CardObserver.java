/*
 * Runs one daemon thread that polls the PC/SC card readers every CARD_OBSERVER_POLL_TIME ms, picks
 * the first reader whose name matches CARD_READER_NAME_PATTERN, and reports reader and card state
 * to a single listener. Each poll recomputes cardTerminal from scratch, so getCardTerminal returns
 * the reader found by the latest poll, or null. The listener is called only when the state string
 * changes, and it runs on the observer thread. pauseObserver and resumeObserver flip a volatile
 * flag and interrupt the sleep, so the change applies without waiting out the poll interval.
 */
package com.cysatix.ravkavsdk.desktop;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Card observer.
 * Polls for card status changes and notifies client.
 */
class CardObserver extends Thread {
    private static final Logger log = LogManager.getLogger();

    /**
     * Pattern.matches needs the whole name to match, not just a substring of it.
     */
    static boolean readerNameMatchesPattern(String readerName) {
        return Pattern.matches(Config.CARD_READER_NAME_PATTERN, readerName);
    }

    /**
     * Created lazily by getInstance. startObserver calls start only while this thread is not
     * alive.
     */
    private static CardObserver _instance = null;
    private volatile CardTerminal cardTerminal = null;
    private volatile boolean isPaused = false;
    private volatile CardStateListener stateListener = null;
    /**
     * The last state delivered to the listener. It is null before the first poll, so the first
     * computed state is always delivered. Only the observer thread reads or writes it.
     */
    private String lastState;

    /**
     * The reader count from the previous poll. It only decides whether reader names get logged, so
     * unchanged polls do not repeat the same debug lines.
     */
    private int lastReaderCount = 0;

    public static CardObserver getInstance() {
        if (_instance == null) {
            _instance = new CardObserver();
        }
        return _instance;
    }

    private CardObserver() {
        super("CardObserver");
        // Set as a daemon, so the endless poll loop does not keep the JVM alive.
        this.setDaemon(true);
    }

    /**
     * The listener is replaced even when the thread is already running, so a second call only
     * redirects notifications.
     */
    public void startObserver(CardStateListener listener) {
        setCardStateListener(listener);
        if (!this.isAlive()) {
            log.info("Starting card observer");
            this.start();
        }
    }

    public void pauseObserver() {
        log.info("Pausing card observer");
        isPaused = true;
        // The interrupt wakes the thread from its sleep. While paused, each iteration skips
        // polling but still sleeps.
        this.interrupt();
    }

    public void resumeObserver() {
        log.info("Resuming card observer");
        isPaused = false;
        this.interrupt();
    }

    public CardTerminal getCardTerminal() {
        return this.cardTerminal;
    }

    public void setCardStateListener(CardStateListener listener) {
        this.stateListener = listener;
    }
    
    @Override
    public void run() {
    	// The loop never exits. Every path, including exceptions, ends in the sleep in finally.
    	while(true) {
            try {
                if (!isPaused) {
                    // The PC/SC cache is reset only on the first active poll after a CARD_ERROR
                    // state.
                    if (Constants.STATE_CARD_ERROR.equals(lastState)) {
                        //if we had an error, clear stored data in CardTerminal classes
                        //if we're in this part of the code, it means we will be updating card status right afterwards, so we can just remove all previous data, including disconnected readers etc.
                        try {
                            clearCardTerminalCache();
                        } catch (Exception e) {
                            log.error("Failed to clear stored data in CardTerminal classes", e);
                        }
                    }

                    TerminalFactory factory = TerminalFactory.getDefault();
                    CardTerminals terminals = factory.terminals();
                    List<CardTerminal> list = terminals.list();

                    // Cleared before the scan, so a reader that has vanished is not still returned
                    // by getCardTerminal.
                    this.cardTerminal = null;

                    if (list.size() != lastReaderCount) {
                        log.debug("Found {} card readers", list.size());
                    }

                    for (CardTerminal t : list) {
                        if (!readerNameMatchesPattern(t.getName())) {
                            //we log only if the list was changed, so we won't spam the log
                            if (list.size() != lastReaderCount) {
                                log.debug("Card reader named {}, doesn't match the pattern.", t.getName());
                            }
                        } else {
                            this.cardTerminal = t;
                            break;
                        }
                    }
                    lastReaderCount = list.size();

                    if (this.cardTerminal == null) {
                        updateState(Constants.STATE_READER_DISCONNECTED);
                    } else {
                        if (cardTerminal.isCardPresent()) {
                            updateState(Constants.STATE_READY);
                        } else {
                            updateState(Constants.STATE_NO_CARD);

                        }
                    }
                }
            } catch (Exception e) {
                // A missing reader surfaces as an exception whose cause message contains
                // SCARD_E_NO_READERS_AVAILABLE. It is reported as READER_DISCONNECTED rather than
                // CARD_ERROR, so the next poll does not clear the cache.
                Throwable cause = e.getCause();
                String msg = cause != null ? cause.getMessage() : null;
                if (msg != null && msg.contains("SCARD_E_NO_READERS_AVAILABLE")) {
                    this.cardTerminal = null;
                    updateState(Constants.STATE_READER_DISCONNECTED);
                } else {
                    log.error("Error accessing card reader", e);
                    // CARD_ERROR makes the next unpaused poll run clearCardTerminalCache before
                    // listing readers.
                    updateState(Constants.STATE_CARD_ERROR);
                }
            } finally {
                try {
                    Thread.sleep(Config.CARD_OBSERVER_POLL_TIME);
                } catch (InterruptedException ex) {
                    //we are set to interrupt if resume/pause methods are called
                    //so we simply continue to next iteration...
                }
            }
        }
    }

    private void updateState(String newState) {
        // Repeated states are dropped, so polls that find nothing new produce no callbacks.
        if (!newState.equals(lastState)) {
            log.info("Card reader state is now {}", newState);
            lastState = newState;
            if (stateListener != null) {
                stateListener.onStateChange(newState);
            }
        }
    }

    /**
     * Uses reflection on the JDK's PC/SC provider classes. It opens a new user-scope PC/SC
     * context, stores its id in the static contextId field, then empties the provider's terminals
     * map so the next list call rebuilds it. It does nothing while contextId is 0. If those
     * classes or members cannot be reached it throws, and run logs the error and carries on.
     */
    private static void clearCardTerminalCache() throws Exception {
        Class<?> pcscTerminalsClass = Class.forName("sun.security.smartcardio.PCSCTerminals");

        Field contextId = pcscTerminalsClass.getDeclaredField("contextId");
        contextId.setAccessible(true);

        if (contextId.getLong(pcscTerminalsClass) != 0L) {
            Class<?> pcscClass = Class.forName("sun.security.smartcardio.PCSC");

            Method SCardEstablishContext = pcscClass.getDeclaredMethod("SCardEstablishContext", int.class);
            SCardEstablishContext.setAccessible(true);

            Field SCARD_SCOPE_USER = pcscClass.getDeclaredField("SCARD_SCOPE_USER");
            SCARD_SCOPE_USER.setAccessible(true);

            long newId = (Long) SCardEstablishContext.invoke(pcscClass, SCARD_SCOPE_USER.getInt(pcscClass));

            contextId.setLong(pcscTerminalsClass, newId);

            TerminalFactory factory = TerminalFactory.getDefault();
            CardTerminals terminals = factory.terminals();

            Field fieldTerminals = pcscTerminalsClass.getDeclaredField("terminals");
            fieldTerminals.setAccessible(true);
            ((Map<?, ?>) fieldTerminals.get(terminals)).clear();
        }
    }

    /**
     * Called on the observer thread with one of the Constants STATE_ values, once per change.
     */
    public interface CardStateListener {
        void onStateChange(String newState);
    }
}
