package com.belrinia;

import io.agora.rtc.IRtcEngineEventHandler;

/**
 * The engine event handler that Agora builds and hands to RtcEngine.create.
 */
public class MessageHandler extends IRtcEngineEventHandler {
}
