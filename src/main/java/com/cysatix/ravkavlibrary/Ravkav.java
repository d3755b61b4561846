package com.cysatix.ravkavlibrary;

import java.io.Serializable;

public class Ravkav implements Serializable {

	/**
	 * Terminal outcome of a load operation. RavKavDesktopLoadManager reports it under
	 * "finish_status" in the result passed to onPostLoad.
	 */
	public enum FinishStatus {
		SUCCESS, // load finished successfully.
		SELECT_ERROR, // error occurs while trying to select RavKav application
						// from card.
		IO_ERROR, // some data transfer problem occurs while communicating with
					// the card.
		NOT_ISO_DEP, // the card is not compatible with ISO-DEP (according to
						// Card Emulation Mode).
		LOAD_ERROR, // the loading service reported an error, or sent a message
					// that could not be handled.
		// the load operation was cancelled by the client, or replaced by a
		// newer load operation.
		CANCELLED,
	}
	
}
