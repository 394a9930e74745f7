/*
 * Stand-in for Flutter's BinaryMessenger, with no Dart behind it: it keeps the handler of each
 * channel name, so a caller playing the Dart side can send a call with callFromDart, and it keeps
 * what Android sent to Dart on each channel, for sentToDart to give back.
 */
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<MethodCall>> sent = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    void send(String channel, MethodCall call) {
        sentToDart(channel).add(call);
    }

    public void callFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    public List<MethodCall> sentToDart(String channel) {
        return sent.computeIfAbsent(channel, name -> new ArrayList<>());
    }
}
