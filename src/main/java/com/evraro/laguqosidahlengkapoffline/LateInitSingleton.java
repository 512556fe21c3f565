package com.evraro.laguqosidahlengkapoffline;

/**
 * Singleton that the Application creates at startup, after AdManager.init.
 */
final class LateInitSingleton {

	private LateInitSingleton() {}

	static final class Holder {
		static final LateInitSingleton INSTANCE = new LateInitSingleton();
	}
}
