// Stand-in for the Flutter engine's event channel: registers its stream handler with the messenger
// under the channel's name, where the host finds it to listen and cancel.
package io.flutter.plugin.common;

public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /** Where the plugin sends the events of one listening stream. */
    public interface EventSink {
        void success(Object event);
    }
}
