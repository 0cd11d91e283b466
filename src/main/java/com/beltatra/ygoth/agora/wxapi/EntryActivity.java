/*
 * Both ways in, the first start and an intent delivered while the activity is already open, go
 * through handleIntent. handleIntent lets the WeChat SDK decode the intent and call back onReq or
 * onResp on this activity, using the api made in onCreate. Every branch ends in finish.
 */
package com.beltatra.ygoth.agora.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Started by the WeChat app with its reply to a login, share or payment; the reply is logged and
 * the activity closes, as it does for any intent the WeChat SDK does not take as WeChat's.
 */
public class EntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * The tests read the log under this exact string.
     */
    private String TAG = "com.beltatra.ygoth.agora.wxapi.EntryActivity";
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taking a reply needs no app id.
        api = WXAPIFactory.createWXAPI(this, null, false);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the intent now being handled.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // False means the SDK could not read the intent as WeChat's and will call neither
        // callback, so the activity is closed here instead.
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests started by WeChat are not served, only closed.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.i(TAG, "onResp type: " + resp.getType() + ", errCode: " + resp.errCode + ", errStr: " + resp.errStr);
        finish();
    }
}
