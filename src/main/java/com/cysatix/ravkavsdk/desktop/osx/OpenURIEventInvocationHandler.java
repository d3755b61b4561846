package com.cysatix.ravkavsdk.desktop.osx;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.URI;

/**
 * Invocation handler behind a proxy of the platform's open-URI handler interface.
 * When the platform calls openURI(event), the event's URI is handed to the
 * given OpenUriAppleEventHandler.
 */
public class OpenURIEventInvocationHandler implements InvocationHandler {

	private final OpenUriAppleEventHandler handler;

	public OpenURIEventInvocationHandler(OpenUriAppleEventHandler handler) {
		this.handler = handler;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if ("openURI".equals(method.getName())) {
			// the event class is reached by reflection, as the handler interface is
			Object event = args[0];
			handler.handleURI((URI) event.getClass().getMethod("getURI").invoke(event));
			return null;
		}
		// equals, hashCode and toString of the proxy
		return method.invoke(this, args);
	}

	public interface OpenUriAppleEventHandler {
		void handleURI(URI uri);
	}
}
