/*
 * Holds the application Context in a static field set in onCreate, so other code can reach it
 * without an Activity. getAppContext returns null before that, while ContextHolder.getContext
 * throws instead.
 */
package ru.talrolor.furie;

import android.app.Application;
import android.content.Context;
import kotlin.jvm.internal.Intrinsics;

public final class MyApp extends Application {
    public static Context appContext;

    public static final ContextHolder companion = new ContextHolder();

    public static final class ContextHolder {
        private ContextHolder() {
        }

        public final Context getContext() {
            Context context = MyApp.appContext;
            if (context != null) {
                return context;
            }
            // This call always throws; the throw null after it is never reached.
            Intrinsics.throwUninitializedPropertyAccessException("context");
            throw null;
        }
    }

    public static final Context getAppContext() {
        return MyApp.appContext;
    }

    @Override
    public void onCreate() {
        appContext = getApplicationContext();
        super.onCreate();
    }
}
