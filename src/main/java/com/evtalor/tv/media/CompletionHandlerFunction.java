/*
 * Adapts a Kotlin two-argument function to java.util.function.BiFunction. The mode picks which
 * static helper gets the function and both arguments, and that helper's result is returned
 * unchanged.
 */
package com.evtalor.tv.media;

import kotlin.jvm.functions.Function2;

import com.evtalor.tv.remote.RemoteControlServer;

import java.util.function.BiFunction;

public final class CompletionHandlerFunction implements BiFunction {
    public final int mode;
    public final Function2 owner;

    public CompletionHandlerFunction(Function2 owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final Object apply(Object obj, Object obj2) {
        // Any mode other than 0 or 1 calls owner directly. In that case obj2 must be a Throwable
        // or null, or the cast throws ClassCastException.
        switch (mode) {
            case 0:
                return NfsMediaClient.computeEntry(this.owner, obj, obj2);
            case 1:
                return RemoteControlServer.computeRateWindow(this.owner, obj, obj2);
            default:
                return this.owner.invoke(obj, (Throwable)obj2);
        }
    }
}
