package com.re.common.logger;

/**
 * Logging facade of the project. Formats are printf style.
 */
public interface LoggerI {

	void debug(String format, Object... args);

	void error(String format, Object... args);

	void exception(Throwable e, String format, Object... args);

}
