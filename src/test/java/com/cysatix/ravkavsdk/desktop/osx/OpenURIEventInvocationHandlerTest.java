package com.cysatix.ravkavsdk.desktop.osx;

import static org.junit.Assert.assertEquals;

import java.awt.desktop.OpenURIEvent;
import java.awt.desktop.OpenURIHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class OpenURIEventInvocationHandlerTest {

	/** Carries a URI as the platform's OpenURIEvent does; that one can't be made without a desktop. */
	public static class Event {
		public URI getURI() {
			return URI.create("ravkav:http://127.0.0.1:9/x");
		}
	}

	@Test
	public void openURIReachesHandleURI() throws Throwable {
		List<URI> handled = new ArrayList<>();
		new OpenURIEventInvocationHandler(handled::add)
				.invoke(null, OpenURIHandler.class.getMethod("openURI", OpenURIEvent.class), new Object[] { new Event() });
		assertEquals(List.of(URI.create("ravkav:http://127.0.0.1:9/x")), handled);
	}
}
