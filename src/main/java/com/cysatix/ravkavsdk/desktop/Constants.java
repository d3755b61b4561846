/*
 * Holds shared string constants: JSON keys, method names and state names. CardObserver reports
 * four of the states (READY, NO_CARD, READER_DISCONNECTED, CARD_ERROR) and detects changes with
 * equals, so these values must stay distinct.
 */
package com.cysatix.ravkavsdk.desktop;

class Constants {
	//json keys 
	static final String FIELD_ID = "id";
	static final String FIELD_METHOD = "method";
	static final String FIELD_PARAMS = "params";
	static final String FIELD_RESULT = "result";
	static final String FIELD_ERROR = "error";
	
	//method names
    static final String METHOD_STATE = "STATE";
    static final String METHOD_VERSION = "VERSION";
    static final String METHOD_SAMSERVER_ENDPOINT = "SAMSERVER_ENDPOINT";
    
    //internal state names
    static final String STATE_CONNECTED = "CONNECTED";
    static final String STATE_DISCONNECTED = "DISCONNECTED";
    /**
     * CardObserver reports this only when the matched reader says a card is present.
     */
    static final String STATE_READY = "READY";
    static final String STATE_READER_DISCONNECTED = "READER_DISCONNECTED";
    static final String STATE_NO_CARD = "NO_CARD";
    static final String STATE_CARD_ERROR = "CARD_ERROR";
    static final String STATE_BUSY = "BUSY";
}
