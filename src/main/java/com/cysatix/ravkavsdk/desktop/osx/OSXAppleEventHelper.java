package com.cysatix.ravkavsdk.desktop.osx;

import java.awt.Desktop;
import java.lang.reflect.Proxy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Registers for the open-URI event with which macOS hands the 'ravkav:' URL
 * to the program. The platform's handler interface is reached by reflection,
 * so this class loads on every platform.
 */
public class OSXAppleEventHelper {
	private static final Logger log = LogManager.getLogger();

	public static void setOpenURIAppleEventHandler(OpenURIEventInvocationHandler.OpenUriAppleEventHandler handler) {
		try {
			Class<?> openURIHandlerClass = Class.forName("java.awt.desktop.OpenURIHandler");
			Object openURIHandler = Proxy.newProxyInstance(OSXAppleEventHelper.class.getClassLoader(),
					new Class<?>[] { openURIHandlerClass }, new OpenURIEventInvocationHandler(handler));
			Desktop.class.getMethod("setOpenURIHandler", openURIHandlerClass).invoke(Desktop.getDesktop(), openURIHandler);
		} catch (Exception e) {
			log.error("Unable to set open URI event handler.", e);
		}
	}
}
