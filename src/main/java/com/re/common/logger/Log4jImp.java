/*
 * Implements the printf-style logging facade over one log4j logger kept in a lazily created
 * singleton; every method runs String.format on its arguments before logging.
 */
package com.re.common.logger;

import org.apache.log4j.Logger;

/**
 * LoggerI that writes through log4j 1.x.
 */
public class Log4jImp implements LoggerI {

	private final Logger logger = Logger.getLogger(Log4jImp.class);

	private Log4jImp() {
	}

	private static class SingletonHolder {
		public static final Log4jImp INSTANCE = new Log4jImp();
	}

	public static Log4jImp getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public void debug(String format, Object... args) {
		// The level check skips the formatting work when debug output is off.
		if (logger.isDebugEnabled()) {
			logger.debug(String.format(format, args));
		}
	}

	public void error(String format, Object... args) {
		logger.error(String.format(format, args));
	}

	public void exception(Throwable e, String format, Object... args) {
		logger.error(String.format(format, args), e);
	}
}
