/*
 * Starts a desktop helper from a 'ravkav:' URI, which is either the first command-line argument
 * or, on macOS with no arguments, arrives later through an Apple open-URI event. The part after
 * the protocol prefix goes to WebSdkConnector, which opens a web socket. CardObserver then starts
 * reporting reader states to that connector, and a tray icon with About and Close items is shown.
 * Normal shutdown goes through terminate(), which removes the tray icon and exits with status 0.
 * Uncaught exceptions on any thread are logged and exit with status -1.
 */
package com.cysatix.ravkavsdk.desktop;

import com.cysatix.ravkavsdk.desktop.osx.OSXAppleEventHelper;
import com.cysatix.ravkavsdk.desktop.osx.OpenURIEventInvocationHandler;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is a Java app which extracts an endpoint URI from the
 * 'ravkav:' protocol and then establishes a socket with the proxy
 * and starts polling the card reader.
 * It also displays a system tray icon.
 */
public class RavKavDesktopService {
	private static final Logger log = LogManager.getLogger();
	
	static {
		// Installed in a static initializer so it is in place before main runs. It covers every
		// thread that has no handler of its own, such as the Timer thread started by
		// WebSdkConnector, so an unexpected error ends the process instead of leaving it
		// half-running.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				handleUncaughtException(e);
			}
		});
	}
	
	/**
	 * Set only by initTrayIcon when the system tray is supported and stays null otherwise.
	 * terminate() copes with a null icon through its catch.
	 */
	private static TrayIcon trayIcon;
	
	/**
	 * Execution entry point.
	 * @param args should have a single parameter starting with 'ravkav:'.
	 */
	public static void main(String[] args) {
		log.info("RavKavDesktopService started with args: {}", Arrays.toString(args));
		writeSupportInfoToLog();
		// With no arguments on macOS, the URI arrives as an Apple open-URI event, so main only
		// registers the handler and returns; initFromUrl then runs from the callback. On other
		// systems an empty argument list is only logged, and main ends without connecting.
		if (args.length == 0 && isMacOSX()) {
			log.info("Running in MacOSX, registering URI event handler");
			OSXAppleEventHelper.setOpenURIAppleEventHandler(new OpenURIEventInvocationHandler.OpenUriAppleEventHandler() {
				@Override
				public void handleURI(URI uri) {
					log.info("Received url event: {}", uri.toString());
					initFromUrl(uri.toString());
				}
			});
		} else if (args.length == 0) {
			log.error("No url in argument");
		} else {
			// Only the first argument is used and any others are ignored.
			initFromUrl(args[0]);
		}
	}

	private static void writeSupportInfoToLog() {
		try {
			Map<String, String> supportInfo = new HashMap<String, String>();
			// Properties or environment variables that are missing are stored as null values. The
			// whole block is wrapped so that a failure here, such as a SecurityException, never
			// stops startup.
			for (String prop : Config.SUPPORT_SYSTEM_PROPERTY_NAMES) {
				supportInfo.put(prop, System.getProperty(prop));
			}
			for (String env : Config.SUPPORT_SYSTEM_ENV_NAMES) {
				supportInfo.put(env, System.getenv(env));
			}
			log.debug("Support info: {}", supportInfo);
		} catch (Exception e) {
			log.error("Unable to extract support info", e);
		}
	}
	
	/**
	 * Called on start up with a single parameter, a URI starting with 'ravkav:'
	 * followed by the proxy URL.
	 * @param url the full 'ravkav:' URI
	 */
	private static void initFromUrl(String url)
	{
		// terminate() calls System.exit, so execution never reaches the substring below when the
		// prefix is missing.
		if (!url.startsWith(Config.URL_PROTOCOL)) {
			log.error("Argument doesn't start with '{}'", Config.URL_PROTOCOL);
			terminate();
		}
		String proxyUrl = url.substring(Config.URL_PROTOCOL.length());
		// connect only enqueues the socket call, so the observer and tray start before the socket
		// is open. States reported before then are stored in the connector and sent once the peer
		// reports connected.
		WebSdkConnector.getInstance().connect(proxyUrl);
		CardObserver.getInstance().startObserver(WebSdkConnector.getInstance());
		initTrayIcon();
	}
	
	private static boolean isMacOSX() {
		String os = System.getProperty("os.name");
		// Case-insensitive substring match, so any os.name containing "mac" counts.
		if (os != null && os.toLowerCase().contains("mac")) {
			return true;
		} else {
			return false;
		}
	}
	
	private static void initTrayIcon() {
		if (!SystemTray.isSupported()) {
			log.error("Unable to display tray icon, SystemTray is not supported.");
			return;
		}
		// Any failure while building the icon is logged, and the service keeps running without a
		// tray icon.
		try {
			URL imageURL = RavKavDesktopService.class.getResource("tray.png");
			Image icon = (new ImageIcon(imageURL)).getImage();
			trayIcon = new TrayIcon(icon, "\u05e8\u05d1-\u05e7\u05d5 \u05d0\u05d5\u05e0\u05dc\u05d9\u05d9\u05df");
			trayIcon.setImageAutoSize(true);
			SystemTray tray = SystemTray.getSystemTray();
			tray.add(trayIcon);
			// The menu is attached only after trayIcon has been assigned, because
			// initTrayPopupMenu dereferences it.
			initTrayPopupMenu();		
		} catch (Exception e) {
			log.error("Unable to create tray icon.", e);
		}		
	}
	
	private static void initTrayPopupMenu() {
		try {
	        final PopupMenu popup = new PopupMenu();
	        MenuItem aboutItem = new MenuItem(String.format("About RavKav Online (%s)", Config.APP_VERSION));
	        MenuItem exitItem = new MenuItem("Close");
			
	        for (MenuItem item : new MenuItem[]{aboutItem, exitItem}) {
		        item.setFont(new Font("Times New Roman", Font.PLAIN	, 18));
	        }
	        
			popup.add(aboutItem);
			popup.addSeparator();		        
	        popup.add(exitItem);
	        
	        // Close goes through terminate() so the icon is removed from the tray before the
	        // process exits.
	        exitItem.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					log.info("User selected exit in popup menu, process will terminate");
					terminate();
				}
			});
	        
	        aboutItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ev) {
					// Desktop.browse needs desktop support; without it, About only logs an error.
					if (Desktop.isDesktopSupported()) {
						try {
							Desktop.getDesktop().browse(new URI("https://www.transit-card.example/about"));
						} catch (Exception e) {
							log.error("Unable to open about page url", e);
						} 		
			        } else {
			        	log.error("Unable to open about page url, Desktop is not supported.");
			        }
				}
			});
	        trayIcon.setPopupMenu(popup);		
		} catch (Exception e) {
			log.error("Unable to create tray popup menu.", e);
		}
	}

	private static void handleUncaughtException(Throwable e) {
		try {
			// Logging itself may throw, so the stack trace falls back to stderr, and the finally
			// block exits with -1 in either case.
			log.error("An unxpected error occured, process will terminate", e);	
		} catch (Throwable t){
			e.printStackTrace();
		} finally {
			System.exit(-1);
		}
	}

	/**
	 * Package-private so WebSdkConnector can end the process. The catch absorbs the exception
	 * getSystemTray throws when no tray is supported.
	 */
	static void terminate() {
		try {
			SystemTray.getSystemTray().remove(trayIcon);
		} catch (Exception e) {
			// ignore
		}
		System.exit(0);
	}
}
