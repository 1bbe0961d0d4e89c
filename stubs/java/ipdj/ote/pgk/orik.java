package ipdj.ote.pgk;

import android.app.Application;

/**
 * Stand-in for the outside library that MyApp initialises with its app id (not served): an
 * Application whose start-up call does nothing.
 */
public class orik extends Application {

    public static void a(String appId) {
    }
}
