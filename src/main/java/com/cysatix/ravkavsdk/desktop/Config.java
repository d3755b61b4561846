package com.cysatix.ravkavsdk.desktop;

/**
 * Static final primitives and strings are inlined into the classes that use them, so a change here
 * needs those classes recompiled.
 */
public class Config {
    public static final String APP_VERSION = "0.1.4";
    public static final int CARD_OBSERVER_POLL_TIME = 3000; //ms; card observer will wake up every this interval to check for reader / card status
    public static final int CARD_OBSERVER_WAIT_TIME = 30000; //ms
    public static final String URL_PROTOCOL = "ravkav:";
    /**
     * Matched against the whole reader name by CardObserver.
     */
    public static final String CARD_READER_NAME_PATTERN = ".*SCR.*35.*"; //card reader name must match this pattern
    public static final String ABOUT_URL = "https://www.cardloader.example/about";
    public static final int PROXY_CONNECTION_TIMEOUT = 60000; //in ms
    public static final String[] SUPPORT_SYSTEM_PROPERTY_NAMES = {"java.runtime.name", "java.runtime.version", "java.vm.version", "java.vm.vendor", "os.arch", "os.name", "os.version", "java.class.version", "java.version", "sun.arch.data.model"};
    public static final String[] SUPPORT_SYSTEM_ENV_NAMES = {"PROCESSOR_LEVEL", "PROCESSOR_ARCHITECTURE", "OS", "PROCESSOR_ARCHITEW6432", "PROCESSOR_REVISION", "NUMBER_OF_PROCESSORS", "PROCESSOR_IDENTIFIER"};
}
