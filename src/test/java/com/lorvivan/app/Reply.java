/*
 * Acts as the Dart caller in tests. call builds the argument map, sends it through the activity's
 * binary messenger on the device_info channel, idles the main looper once and returns this object
 * as the reply sink. The activity's answer lands in success, error or notImplemented, each of
 * which sets answered. toString turns the outcome into one comparable string.
 */
package com.lorvivan.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.CallResult;

/** Plays the Dart side of the channel: one call and the reply it got. */
final class Reply implements CallResult {
    static final String CHANNEL = "com.lorvivan.app/device_info";

    boolean answered;
    Object value;
    String errorCode;
    String errorMessage;
    boolean notImplemented;

    /** Calls METHOD with the key/value pairs as arguments, then lets the main looper run. */
    static Reply call(MainActivity activity, String method, Object... keyValues) {
        Map<String, Object> args = new LinkedHashMap<>();
        // keyValues must hold an even count, with String keys at even positions; the LinkedHashMap
        // keeps them in call order.
        for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
        Reply reply = new Reply();
        activity.engine.dartExecutor.binaryMessenger.invoke(CHANNEL, method, args, reply);
        // One idle runs only work already posted to the main looper. Answers that come from other
        // threads need the tests' own polling.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    @Override
    public void success(Object result) {
        answered = true;
        value = result;
    }

    @Override
    public void error(String code, String message, Object details) {
        answered = true;
        errorCode = code;
        errorMessage = message;
    }

    @Override
    public void notImplemented() {
        answered = true;
        notImplemented = true;
    }

    @Override
    public String toString() {
        // Checked first, so a reply that has not arrived never reads as a success with a null
        // value.
        if (!answered) return "(no reply yet)";
        if (notImplemented) return "notImplemented";
        // A non-null error code decides the form, so an error prints without any value.
        if (errorCode != null) return "error " + errorCode + ": " + errorMessage;
        // Map values are shown one by one, so a map holding a 3-byte array prints bytes=byte[3];
        // other values print as themselves.
        return "success: " + (value instanceof Map ? shown((Map<?, ?>) value) : shown(value));
    }

    private static Object shown(Object v) {
        return v instanceof byte[] ? "byte[" + ((byte[]) v).length + "]" : v;
    }

    private static Object shown(Map<?, ?> map) {
        // Works on a copy so that the value the activity returned is left unchanged.
        Map<Object, Object> copy = new LinkedHashMap<>(map);
        copy.replaceAll((k, v) -> shown(v));
        return copy;
    }
}
