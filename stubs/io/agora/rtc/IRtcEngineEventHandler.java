/*
 * Stand-in for the RTC engine's event handler (the native engine is served by no registry here):
 * only the callbacks and the stats field that com.belrinia.Agora uses.
 */
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {

    /**
     * The SDK's RtcStats has many more fields, such as byte counts and bitrates; this stub has
     * only totalDuration.
     */
    public static class RtcStats {
        public int totalDuration;
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {}

    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {}

    public void onLeaveChannel(RtcStats stats) {}

    public void onUserJoined(int uid, int elapsed) {}

    public void onUserOffline(int uid, int reason) {}

    public void onLastmileQuality(int quality) {}

    public void onConnectionInterrupted() {}

    public void onConnectionLost() {}

    public void onAudioQuality(int uid, int quality, short delay, short lost) {}

    public void onError(int err) {}

    public void onRequestChannelKey() {}
}
