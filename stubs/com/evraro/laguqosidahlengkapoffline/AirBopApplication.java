// Stand-in for the push-messaging service's Application base; push messaging is not rebuilt.
package com.evraro.laguqosidahlengkapoffline;

import android.app.Application;

public class AirBopApplication extends Application {
}
