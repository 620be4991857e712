/*
 * Keeps one Feather injector, built by init from the given modules; inject fills an instance's
 * @Inject fields and works only after init.
 */
package com.peldelio.framework;

import org.codejargon.feather.Feather;

public final class Di {

	private static Feather feather;

	public static void init(Object... modules) {
		feather = Feather.with(modules);
	}

	public static void inject(Object instance) {
		feather.injectFields(instance);
	}

}
