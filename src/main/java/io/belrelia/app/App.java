/*
 * Application entry point that initializes Parse and then Realm once, when the process starts.
 */
package io.belrelia.app;

import android.app.Application;

import com.parse.Parse;

import io.realm.Realm;

public class App extends Application {
 
    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize Parse
        Parse.initialize(this);

        // Initialize Realm
        Realm.init(this);
    }
}
