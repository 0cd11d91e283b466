/*
 * Cordova plugin that gives JavaScript audio-only calls through an RtcEngine. initialize reads the
 * app key from the application meta-data and creates the engine with messageHandler as its event
 * handler. execute stores each call's CallbackContext in a shared field and then dispatches the
 * action. joinChannel runs on Cordova's thread pool and replies to its own context, while the
 * other actions run on the calling thread and reply through the shared field. Engine events are
 * turned into JSON results and sent to whichever context was stored last, with keepCallback set so
 * one JavaScript callback can receive many results.
 */
package com.belrinia;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Agora extends CordovaPlugin {

    /**
     * Log tag for every entry this plugin writes.
     */
    private String TAG = "com.belrinia.Agora";
    /**
     * Stays null when the app key is empty, in which case execute answers every action with an
     * error.
     */
    private RtcEngine rtcEngine;
    /**
     * Written by each execute call and read by the event handler methods and the action methods;
     * volatile makes the latest write visible to whichever thread reads it next.
     */
    private volatile CallbackContext callbackContext;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        String appKey = getAppKey();
        // An empty key, whether missing or unreadable, skips engine creation entirely.
        if (!appKey.isEmpty()) {
            try {
                rtcEngine = RtcEngine.create(cordova.getActivity(), appKey, messageHandler);
                // Video is switched off once at creation, so the engine carries audio only.
                rtcEngine.disableVideo();
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                // Rethrowing makes a failed create stop plugin initialization instead of leaving a
                // half-configured plugin; the message carries the full stack trace.
                throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
            }
        }
    }

    /** Releases the engine with the plugin, so a recreated plugin builds a new one. */
    @Override
    public void onDestroy() {
        RtcEngine.destroy();
    }

    /**
     * Returns true for known actions and also when the engine is missing, because the error has
     * already been reported; returns false only for unknown actions, which Cordova reports back as
     * an invalid action.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean success = true;

        // Replaced on every call, so engine events go to the context of the latest call.
        this.callbackContext = callbackContext;

        if (rtcEngine == null) {
            callbackContext.error("RTC engine not initialized");
            return true;
        }

        if (action.equals("joinChannel")) {
            // A missing or mistyped argument throws JSONException out of execute before any work
            // is queued.
            final String channelKey = args.getString(0);
            final String channelName = args.getString(1);
            final int uid = args.getInt(2);
            // The join goes to a pool thread and is passed this call's context explicitly, so a
            // later execute replacing the shared field cannot redirect its reply.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    joinChannel(channelKey, channelName, uid, callbackContext);
                }
            });

        } else if (action.equals("leaveChannel")) {
            // These actions run synchronously and reply through the shared callbackContext field
            // set above.
            leaveChannel();
        } else if (action.equals("muteLocalAudioStream")) {
            // getBoolean throws JSONException when argument 0 is absent or not a boolean.
            muteLocalAudioStream(args.getBoolean(0));
        } else if (action.equals("setEnableSpeakerphone")){
            setEnableSpeakerphone(args.getBoolean(0));
        } else if (action.equals("isSpeakerphoneEnabled")){
            isSpeakerphoneEnabled();
        } else if (action.equals("renewChannelKey")){
            renewChannelKey(args.getString(0));
        }else {
            // Any unrecognised action name lands here with no result sent.
            success = false;
        }

        return success;
    }

    /**
     * Field initializers run when the plugin object is constructed, before initialize, so this
     * handler already exists when it is passed to RtcEngine.create.
     */
    MessageHandler messageHandler = new MessageHandler() {

        @Override
        public void onUserOffline(final int uid, final int reason) {
            String eventName = "onUserOffline";
            PluginResult pluginResult;
            try {
                // Every event result is a JSON object whose eventName key lets JavaScript tell
                // events apart on the single shared callback.
                JSONObject returnObj = new JSONObject();
                returnObj.put("eventName", eventName);
                returnObj.put("uid", uid);
                returnObj.put("reason", reason);
                pluginResult = new PluginResult(PluginResult.Status.OK, returnObj);
            }catch(JSONException e){
                // If building the JSON fails, an ERROR result is sent that carries only the event
                // name string.
                pluginResult = new PluginResult(PluginResult.Status.ERROR, eventName);
            }
            // keepCallback leaves the JavaScript callback registered, so later events and action
            // replies can still reach it.
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        }

        @Override
        public void onJoinChannelSuccess(final String channel, final int uid, final int elapsed) {
            String eventName = "onJoinChannelSuccess";
            PluginResult pluginResult;
            try {
                JSONObject returnObj = new JSONObject();
                returnObj.put("eventName", eventName);
                returnObj.put("channel", channel);
                returnObj.put("uid", uid);
                returnObj.put("elapsed", elapsed);
                pluginResult = new PluginResult(PluginResult.Status.OK, returnObj);
            }catch(JSONException e){
                pluginResult = new PluginResult(PluginResult.Status.ERROR, eventName);
            }
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        }

        @Override
        public void onUserJoined(final int uid, final int elapsed) {
            String eventName = "onUserJoined";
            PluginResult pluginResult;
            try {
                JSONObject returnObj = new JSONObject();
                returnObj.put("eventName", eventName);
                returnObj.put("uid", uid);
                returnObj.put("elapsed", elapsed);
                pluginResult = new PluginResult(PluginResult.Status.OK, returnObj);
            }catch(JSONException e){
                pluginResult = new PluginResult(PluginResult.Status.ERROR, eventName);
            }
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        }

        @Override
        public void onLeaveChannel(final IRtcEngineEventHandler.RtcStats stats) {
            String eventName = "onLeaveChannel";
            PluginResult pluginResult;
            try {
                JSONObject returnObj = new JSONObject();
                returnObj.put("eventName", eventName);
                // Of the engine statistics, only totalDuration is forwarded, under the key
                // "duration".
                returnObj.put("duration", stats.totalDuration);
                pluginResult = new PluginResult(PluginResult.Status.OK, returnObj);
            }catch(JSONException e){
                pluginResult = new PluginResult(PluginResult.Status.ERROR, eventName);
            }
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        }

        @Override
        public void onRejoinChannelSuccess(String channel, final int uid, final int elapsed) {
            String eventName = "onRejoinChannelSuccess";
            PluginResult pluginResult;
            try {
                JSONObject returnObj = new JSONObject();
                returnObj.put("eventName", eventName);
                returnObj.put("channel", channel);
                returnObj.put("uid", uid);
                returnObj.put("elapsed", elapsed);
                pluginResult = new PluginResult(PluginResult.Status.OK, returnObj);
            }catch(JSONException e){
                pluginResult = new PluginResult(PluginResult.Status.ERROR, eventName);
            }
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        }

        @Override
        public void onLastmileQuality(final int quality) {
            String eventName = "onLastmileQuality";
            PluginResult pluginResult;
            try {
                JSONObject returnObj = new JSONObject();
                returnObj.put("eventName", eventName);
                returnObj.put("quality", quality);
                pluginResult = new PluginResult(PluginResult.Status.OK, returnObj);
            }catch(JSONException e){
                pluginResult = new PluginResult(PluginResult.Status.ERROR, eventName);
            }
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        }

        @Override
        public void onConnectionInterrupted() {
            // Connection events carry no data, so the shared helper sends just the event name.
            sendEventResult("onConnectionInterrupted");
        }

        @Override
        public void onConnectionLost() {
            sendEventResult("onConnectionLost");
        }

        @Override
        public void onAudioQuality(final int uid, final int quality, final short delay,
                                   final short lost) {
            String eventName = "onAudioQuality";
            PluginResult pluginResult;
            try {
                JSONObject returnObj = new JSONObject();
                returnObj.put("eventName", eventName);
                returnObj.put("uid", uid);
                returnObj.put("quality", quality);
                // delay and lost arrive as shorts and are stored as plain JSON numbers.
                returnObj.put("delay", delay);
                returnObj.put("lost", lost);
                pluginResult = new PluginResult(PluginResult.Status.OK, returnObj);
            }catch(JSONException e){
                pluginResult = new PluginResult(PluginResult.Status.ERROR, eventName);
            }
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        }

        @Override
        public void onError(final int error) {
            String eventName = "onError";
            PluginResult pluginResult;
            try {
                JSONObject returnObj = new JSONObject();
                returnObj.put("eventName", eventName);
                // Engine errors are still sent with OK status, so JavaScript must recognise them
                // by eventName rather than by result status.
                returnObj.put("errorCode", error);
                pluginResult = new PluginResult(PluginResult.Status.OK, returnObj);
            }catch(JSONException e){
                pluginResult = new PluginResult(PluginResult.Status.ERROR, eventName);
            }
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        }

        @Override
        public void onRequestChannelKey() {
            // Only the event name is sent; the renewChannelKey action is the path that hands a new
            // key back to the engine.
            String eventName = "onRequestChannelKey";
            PluginResult pluginResult;
            try {
                JSONObject returnObj = new JSONObject();
                returnObj.put("eventName", eventName);
                pluginResult = new PluginResult(PluginResult.Status.OK, returnObj);
            }catch(JSONException e){
                pluginResult = new PluginResult(PluginResult.Status.ERROR, eventName);
            }
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        }

        // Builds the same eventName-only result as the handlers above and sends it with
        // keepCallback set.
        private void sendEventResult(String eventName){
            PluginResult pluginResult;
            try {
                JSONObject returnObj = new JSONObject();
                returnObj.put("eventName", eventName);
                pluginResult = new PluginResult(PluginResult.Status.OK, returnObj);
            }catch(JSONException e){
                pluginResult = new PluginResult(PluginResult.Status.ERROR, eventName);
            }
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        }
    };

    /**
     * Reads the AGORA_APPKEY entry from the application meta-data; returns "" when the package is
     * not found, there is no meta-data or it has no such entry.
     */
    private String getAppKey(){
        String appKey = "";
        try {
            ApplicationInfo ai = cordova.getActivity().getPackageManager()
                    .getApplicationInfo(cordova.getActivity().getPackageName(),
                            PackageManager.GET_META_DATA);
            // A null metaData throws NullPointerException, which is caught below; a bundle without
            // the entry yields the "" default.
            appKey = ai.metaData.getString("AGORA_APPKEY", "");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        return appKey;
    }

    /**
     * Runs on a pool thread; the result goes to the context of the join call, even when a later
     * call has replaced the shared one.
     */
    public void joinChannel(String channelKey, String channelName, int uid, CallbackContext callbackContext){
        // The client role is set before every join, so it always applies to the join that follows.
        rtcEngine.setClientRole(1);
        int returnValue = rtcEngine.joinChannel(channelKey, channelName, "", uid);
        PluginResult pluginResult;
        // The engine's return code is forwarded as it is: 0 gives an OK result carrying 0, and any
        // other value, for example -2, gives an ERROR result carrying -2.
        if(returnValue != 0) {
            pluginResult = new PluginResult(PluginResult.Status.ERROR, returnValue);
        } else {
            pluginResult = new PluginResult(PluginResult.Status.OK, returnValue);
        }
        // keepCallback keeps this context alive so later event results can also be delivered
        // through it.
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
    }

    public void leaveChannel(){
        // The immediate result goes to the shared context, and the onLeaveChannel event that
        // follows goes there as well.
        int returnValue = rtcEngine.leaveChannel();
        PluginResult pluginResult;
        if(returnValue != 0) {
            pluginResult = new PluginResult(PluginResult.Status.ERROR, returnValue);
        } else {
            pluginResult = new PluginResult(PluginResult.Status.OK, returnValue);
        }
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
    }

    public void muteLocalAudioStream(Boolean mute){
        // The boxed Boolean from execute is unboxed here for the engine call.
        int returnValue = rtcEngine.muteLocalAudioStream(mute);
        PluginResult pluginResult;
        if(returnValue != 0) {
            pluginResult = new PluginResult(PluginResult.Status.ERROR, returnValue);
        } else {
            pluginResult = new PluginResult(PluginResult.Status.OK, returnValue);
        }
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
    }

    public void setEnableSpeakerphone(Boolean enable) {
        // As in the other actions, 0 becomes an OK result and any other code becomes an ERROR
        // result carrying that code.
        int returnValue = rtcEngine.setEnableSpeakerphone(enable);
        PluginResult pluginResult;
        if(returnValue != 0) {
            pluginResult = new PluginResult(PluginResult.Status.ERROR, returnValue);
        } else {
            pluginResult = new PluginResult(PluginResult.Status.OK, returnValue);
        }
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
    }

    public void isSpeakerphoneEnabled(){
        boolean returnValue = rtcEngine.isSpeakerphoneEnabled();
        // Always sends OK; the payload is the engine's current speakerphone state as a boolean.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, returnValue);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
    }

    public void renewChannelKey(String key){
        int returnValue = rtcEngine.renewToken(key);
        // Unlike the other actions, renewToken's return code is sent with OK status whatever its
        // value.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, returnValue);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
    }
}
