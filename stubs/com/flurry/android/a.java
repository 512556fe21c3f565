// Stand-in for the analytics SDK's entry point: analytics is not rebuilt, so nothing is recorded.
package com.flurry.android;

import android.content.Context;

public final class a {
    /** What the app hands in to hear of analytics sessions. */
    public interface Listener {
    }

    /** The options builder the app fills before it starts analytics. */
    public static class a_2 {
        public static Listener a;
        public boolean b;
        public int c;
        public Object d;
        public Object e;
        public Object f;
        public Object g;
        public Object h;
    }

    public static void a(String version) {
    }

    public static void a(Listener listener, boolean logEnabled, int logLevel, Object d, Object e, Object f,
                         Object g, Object h, Context context, String apiKey) {
    }
}
