/*
 * Drives the Agora plugin end to end under Robolectric. Each test starts a MainActivity host,
 * pulls its CordovaBridge out by reflection and sends the same prompt strings cordova.js would, so
 * every call passes Cordova's secret check, plugin lookup and argument parsing. Answers come back
 * as text from Cordova's message queue, in this order: S or F, the keep-callback flag, the status
 * ordinal, the callback id, and then a typed payload (n number, s string, t or f boolean, or raw
 * JSON). Replies the plugin queues after a call has returned are fetched by polling with the
 * secret.
 */
package com.belrinia;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.beltatra.ygoth.agora.MainActivity;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Calls the plugin as cordova.js does, through the bridge of MainActivity's Cordova host. */
@RunWith(RobolectricTestRunner.class)
public class AgoraTest {

    /**
     * The bridge gives out its secret on gap_init only for some origins, and a file: page is one
     * of them.
     */
    private static final String ORIGIN = "file:///android_asset/www/index.html";
    private CordovaWebView appView;
    private CordovaBridge bridge;
    private String secret;

    @Before
    public void startHost() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // appView and the engine's bridge are private fields, so they are reached by reflection.
        appView = ReflectionHelpers.getField(activity, "appView");
        bridge = ReflectionHelpers.getField(appView.getEngine(), "bridge");
        // gap_init makes a new secret and returns it; every later gap and gap_poll prompt has to
        // carry it.
        secret = bridge.promptOnJsPrompt(ORIGIN, "", "gap_init:0");
    }

    /** Runs an action and returns the replies queued by the time it returns. */
    private String exec(String action, String args, String callbackId) {
        // Holds only what was queued before exec returned, so a reply the plugin sends later is
        // missing here and has to be polled for.
        return bridge.promptOnJsPrompt(ORIGIN, args,
                "gap:[" + secret + ",\"Agora\",\"" + action + "\",\"" + callbackId + "\"]");
    }

    /** Polls the queue, as cordova.js does, after the given replies until the expected one has come. */
    private String pollUntil(String replies, String expected) throws InterruptedException {
        // At most 250 rounds of 20 ms gives a reply about five seconds to arrive; if it never
        // comes, the loop returns quietly and the assert fails.
        for (int i = 0; i < 250 && !replies.contains(expected); i++) {
            Thread.sleep(20);
            replies += bridge.promptOnJsPrompt(ORIGIN, "", "gap_poll:" + secret);
        }
        return replies;
    }

    @Test
    public void joinAndLeaveAnswerOkThenTheirEventsOnTheKeptCallback() throws Exception {
        // joinChannel's own answer may come after exec returns, so it is polled for; it keeps its
        // callback (S11), so events can follow on c1.
        String replies = pollUntil(exec("joinChannel", "[\"key\",\"room\",7]", "c1"), "S11 c1 n0");
        assertTrue(replies, replies.contains(
                "S11 c1 {\"eventName\":\"onJoinChannelSuccess\",\"channel\":\"room\",\"uid\":7,\"elapsed\":0}"));

        // The stub engine times sessions with SystemClock, which Robolectric holds still until it
        // is advanced: the join's elapsed is 0, and 3000 ms later the duration is 3.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        replies = exec("leaveChannel", "[]", "c2");
        // The leave event and the ok answer both come back in this single exec, on c2, the latest
        // callback.
        assertTrue(replies, replies.contains("S11 c2 {\"eventName\":\"onLeaveChannel\",\"duration\":3}"));
        assertTrue(replies, replies.contains("S11 c2 n0"));
    }

    @Test
    public void refusedCallsAnswerErrorWithTheEngineCode() throws Exception {
        // With no channel joined the engine refuses with -5, and the plugin sends that code as an
        // error (F, status 9) that still keeps its callback.
        assertTrue(exec("leaveChannel", "[]", "c1").endsWith("F19 c1 n-5"));
        // An empty channel name gives -2; like joinChannel's success, this error may only show up
        // when polled.
        assertTrue(pollUntil(exec("joinChannel", "[\"key\",\"\",7]", "c2"), "F19 c2 n-2").endsWith("F19 c2 n-2"));
    }

    @Test
    public void renewChannelKeyAnswersOkWithTheRawCode() {
        // With no channel the stub's renewToken returns -2, yet the plugin reports success and
        // passes the code through.
        assertTrue(exec("renewChannelKey", "[\"key2\"]", "c1").endsWith("S11 c1 n-2"));
    }

    @Test
    public void muteAndSpeakerphoneAnswerOkAndTheLastSetting() {
        assertTrue(exec("muteLocalAudioStream", "[true]", "c1").endsWith("S11 c1 n0"));
        // Speakerphone starts off, so the first read gives f.
        assertTrue(exec("isSpeakerphoneEnabled", "[]", "c2").endsWith("S11 c2 f"));
        assertTrue(exec("setEnableSpeakerphone", "[true]", "c3").endsWith("S11 c3 n0"));
        assertTrue(exec("isSpeakerphoneEnabled", "[]", "c4").endsWith("S11 c4 t"));
    }

    @Test
    public void engineEventsGoToTheLatestCallbackAsJson() throws Exception {
        // Serves only to make c1 the callback that engine events go to.
        exec("isSpeakerphoneEnabled", "[]", "c1");
        Agora agora = (Agora) appView.getPluginManager().getPlugin("Agora");
        // Events are fired directly on the handler the plugin gave the engine, without going
        // through the engine.
        agora.messageHandler.onUserJoined(9, 120);
        agora.messageHandler.onError(17);
        agora.messageHandler.onConnectionLost();
        // Polls until the last of the three events appears.
        String replies = pollUntil("", "onConnectionLost");
        assertTrue(replies, replies.contains("S11 c1 {\"eventName\":\"onUserJoined\",\"uid\":9,\"elapsed\":120}"));
        assertTrue(replies, replies.contains("S11 c1 {\"eventName\":\"onError\",\"errorCode\":17}"));
        assertTrue(replies, replies.contains("S11 c1 {\"eventName\":\"onConnectionLost\"}"));
    }

    @Test
    public void wrongCallsAreAnsweredByTheHost() {
        // An unknown action gets Cordova's INVALID_ACTION (status 7, not kept) with its standard
        // message.
        assertTrue(exec("startVideo", "[]", "c1").endsWith("F07 c1 sInvalid action"));
        // Reading the missing second argument throws, and Cordova answers that as JSON_EXCEPTION
        // (status 8).
        assertTrue(exec("joinChannel", "[\"key\"]", "c2").endsWith("F08 c2 sJSON error"));
    }

    @Test
    public void startsWithoutEngineWhenTheAppKeyIsEmptyOrAbsentAndAnswersCallsWithAnError() {
        // This is the package info that Robolectric's package manager serves, so changes to its
        // metadata change what the app reads as AGORA_APPKEY.
        ApplicationInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.beltatra.ygoth.agora").applicationInfo;
        info.metaData.putString("AGORA_APPKEY", "");
        assertNull(ReflectionHelpers.getField(appView.getPluginManager().getPlugin("Agora"), "rtcEngine"));
        // With no engine, a call is answered by a non-kept error that carries a string message.
        assertTrue(exec("joinChannel", "[\"key\",\"room\",7]", "c1").endsWith("F09 c1 sRTC engine not initialized"));

        // Each further case builds a new host so the plugin is made again: first with metadata
        // that lacks the key, then with no metadata bundle at all.
        info.metaData = new Bundle();
        startHost();
        assertNull(ReflectionHelpers.getField(appView.getPluginManager().getPlugin("Agora"), "rtcEngine"));

        info.metaData = null;
        startHost();
        assertNull(ReflectionHelpers.getField(appView.getPluginManager().getPlugin("Agora"), "rtcEngine"));
    }
}
