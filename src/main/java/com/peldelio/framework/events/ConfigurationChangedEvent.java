/*
 * Wraps an Android Configuration in an event object that hands it back unchanged through
 * getConfiguration.
 */
package com.peldelio.framework.events;

import android.content.res.Configuration;

public class ConfigurationChangedEvent {
	
	private Configuration configuration;
	
	public ConfigurationChangedEvent(Configuration configuration) {
		this.configuration = configuration;
	}

	public Configuration getConfiguration(){
		return configuration;
	}

}
