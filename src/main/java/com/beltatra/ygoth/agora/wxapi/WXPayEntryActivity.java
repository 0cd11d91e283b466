/*
 * Declares a payment entry activity that inherits all its behaviour from EntryActivity.
 */
package com.beltatra.ygoth.agora.wxapi;

public class WXPayEntryActivity extends EntryActivity {}
