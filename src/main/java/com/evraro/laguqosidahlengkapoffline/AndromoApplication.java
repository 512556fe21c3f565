/*
 * Sets up process-wide state when the app starts. Multidex is installed first; onCreate then keeps
 * static handles to the application context and resources, forces the early singletons to
 * initialize, sets up analytics with a FlurryListener, calls AdManager.init and finally forces the
 * late singletons. getAppContext returns null until onCreate has run.
 */
package com.evraro.laguqosidahlengkapoffline;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {

	private static Context appContext;
	@SuppressWarnings("unused")
	private static Resources appResources;

    public static Context getAppContext() {
        return appContext;
    }
	
	@SuppressWarnings("unused")
	private RefWatcher refWatcher;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Placed in attachBaseContext, right after super, because classes in secondary dex files
		// cannot be loaded before MultiDex.install runs.
		android.support.multidex.MultiDex.install(this);
	}
	@Override
	public void onCreate() {
		super.onCreate();

		refWatcher = RefWatcher.DISABLED;
		appResources = getResources();
        appContext = getApplicationContext();

		// Make sure the singletons are created at startup
		EarlyInitSingleton early1 = EarlyInitSingleton.Holder.INSTANCE;
		// Only the first read runs the holder class's static initializer; later reads of the same
		// field do not run it again.
		EarlyInitSingleton early2 = EarlyInitSingleton.Holder.INSTANCE;
		EarlyInitSingleton early3 = EarlyInitSingleton.Holder.INSTANCE;
		EarlyInitSingleton early4 = EarlyInitSingleton.Holder.INSTANCE;

		com.flurry.android.a.a("5.0.11");
		com.flurry.android.a.a_2 flurryBuilder = new com.flurry.android.a.a_2();
		flurryBuilder.b = false;
		flurryBuilder.c = 2;
		com.flurry.android.a.a_2.a = new FlurryListener();
		com.flurry.android.a.a(com.flurry.android.a.a_2.a,
                flurryBuilder.b,
                flurryBuilder.c,
                flurryBuilder.d,
                flurryBuilder.e,
                flurryBuilder.f,
                flurryBuilder.g,
                flurryBuilder.h,
                this,
                "YOUR_FLURRY_API_KEY");

		AdManager.init();
		LateInitSingleton late1 = LateInitSingleton.Holder.INSTANCE;
		LateInitSingleton late2 = LateInitSingleton.Holder.INSTANCE;
	}
}
