/*
 * Stand-in for the native RTC engine and its voice service, which no registry here serves: it keeps
 * the channel state in memory and calls the event handler as the engine does. No audio, no network.
 */
package io.agora.rtc;

import android.content.Context;
import android.os.SystemClock;

import java.util.Random;

public class RtcEngine {

    private static final int ERR_INVALID_ARGUMENT = -2;
    private static final int ERR_REFUSED = -5;

    private static RtcEngine engine;

    private final IRtcEngineEventHandler handler;
    private String channel;
    private long joinedAt;
    private boolean muted;
    private boolean speakerphone;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    /**
     * Ignores context and appId and never fails, whereas the SDK's create throws when the engine
     * cannot start.
     */
    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        engine = new RtcEngine(handler);
        return engine;
    }

    /** Releases the engine last created: it drops its channel at once, with no more events. */
    public static synchronized void destroy() {
        if (engine != null) {
            synchronized (engine) {
                engine.channel = null;
            }
            engine = null;
        }
    }

    public int disableVideo() {
        return 0;
    }

    public int setClientRole(int role) {
        return role == 1 || role == 2 ? 0 : ERR_INVALID_ARGUMENT;
    }

    public synchronized int joinChannel(String token, String channelName, String optionalInfo, int uid) {
        if (channelName == null || channelName.isEmpty()) {
            return ERR_INVALID_ARGUMENT;
        }
        if (channel != null) {
            return ERR_REFUSED;
        }
        channel = channelName;
        joinedAt = SystemClock.elapsedRealtime();
        int assigned = uid != 0 ? uid : new Random().nextInt(Integer.MAX_VALUE) + 1;
        // Calls onJoinChannelSuccess on the calling thread before returning; the SDK reports it
        // later from its own thread.
        handler.onJoinChannelSuccess(channel, assigned, (int) (SystemClock.elapsedRealtime() - joinedAt));
        return 0;
    }

    public synchronized int leaveChannel() {
        if (channel == null) {
            return ERR_REFUSED;
        }
        IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        stats.totalDuration = (int) ((SystemClock.elapsedRealtime() - joinedAt) / 1000);
        channel = null;
        // Calls onLeaveChannel synchronously, while the SDK delivers it asynchronously after the
        // leave.
        handler.onLeaveChannel(stats);
        return 0;
    }

    public int muteLocalAudioStream(boolean mute) {
        muted = mute;
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        speakerphone = enabled;
        return 0;
    }

    public boolean isSpeakerphoneEnabled() {
        return speakerphone;
    }

    public synchronized int renewToken(String token) {
        return token == null || token.isEmpty() || channel == null ? ERR_INVALID_ARGUMENT : 0;
    }
}
