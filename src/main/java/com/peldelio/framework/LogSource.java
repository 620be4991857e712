package com.peldelio.framework;

/**
 * Interface to mark a class as a log source.
 */
public interface LogSource {

	/**
	 * Name used for log output. Fragment returns its simple class name.
	 */
	public String getLogSourceName();

}
