package com.evraro.laguqosidahlengkapoffline;

/**
 * Singleton that the Application creates at startup, before analytics and ads start.
 */
final class EarlyInitSingleton {

	private EarlyInitSingleton() {}

	static final class Holder {
		static final EarlyInitSingleton INSTANCE = new EarlyInitSingleton();
	}
}
