/*
 * Defines a callback for exceptions raised while a named state is processed, with a singleton
 * default that logs each exception at error level together with its stack trace.
 */
package io.toro.martini.tracker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

interface StateExceptionHandler {
	void handleException(String state, Exception ex);

	/**
	 * Writes the caught exception to log.
	 */
	enum Dump implements StateExceptionHandler {
		INSTANCE;

		private static final Logger logger = LoggerFactory.getLogger(StateExceptionHandler.Dump.class);

		@Override
		public void handleException(String state, Exception ex) {
			logger.error("Caught exception when processing state '{}'", state, ex);
		}
	}
}
