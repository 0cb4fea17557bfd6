// Stand-in for the Flutter engine's messenger: the host implements it, and each channel registers
// its handler (a MethodCallHandler or a StreamHandler, null to remove it) under its name.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    void setMessageHandler(String channel, Object handler);
}
