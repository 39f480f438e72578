package com.evtalor.tv;

import android.app.Application;

import com.evtalor.tv.remote.RemoteAccessibilityBridge;
import com.evtalor.tv.remote.RemoteUiDispatcher;
import com.evtalor.tv.util.CrashRecorder;
import com.evtalor.tv.util.PersistentLogTree;

import timber.log.Timber;

/**
 * Process entry point; wires logging and crash capture before any other component starts.
 */
public final class EvtaLorApp extends Application {
    private void initLogging() {
        Timber.Forest.plant(new PersistentLogTree(this));
        CrashRecorder.INSTANCE.install(this);
    }

    @Override
    public void onCreate() {
        // The framework requires super.onCreate() to run before this class does its own setup.
        super.onCreate();
        // Logging goes first so output from the dispatcher registration below reaches the
        // persistent log and the crash recorder.
        initLogging();
        RemoteUiDispatcher.INSTANCE.register(this);
        // The global remote's component comes back on while the user's grant is still listed.
        RemoteAccessibilityBridge.INSTANCE.restoreIfGranted(this);
    }
}
