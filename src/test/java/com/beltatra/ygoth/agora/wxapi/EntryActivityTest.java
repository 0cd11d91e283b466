/*
 * Replays WeChat replies into the app's entry activities. A reply object is serialised into a
 * bundle, sent through the SDK's MMessageActV2 from a context that reports WeChat's package, and
 * the intent Robolectric records for that start is used to build the activity. Each test then
 * checks the single line the activity logs and that the activity is finishing; a plain intent
 * covers the path where nothing is decoded.
 */
package com.beltatra.ygoth.agora.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

    /**
     * Must match EntryActivity's TAG, since the logs are looked up by it.
     */
    private static final String TAG = "com.beltatra.ygoth.agora.wxapi.EntryActivity";

    /** Sends a reply the way the WeChat app does and returns the intent that starts the entry. */
    private Intent replyFromWeChat(Class<? extends Activity> entry, BaseResp resp) {
        Application app = RuntimeEnvironment.getApplication();
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        // Marks the bundle as a WeChat message, which the SDK's handleIntent looks for.
        args.bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        // send stamps the intent with the package name of the context it is given; reporting
        // com.tencent.mm makes the receiving SDK accept the reply as WeChat's.
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
        // Robolectric records the activity start that send made instead of performing it; this
        // takes that intent.
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertTakesReplyAndCloses(Class<? extends Activity> entry, BaseResp resp, String logged) {
        Activity activity = Robolectric.buildActivity(entry, replyFromWeChat(entry, resp)).setup().get();
        assertEquals(logged, ShadowLog.getLogsForTag(TAG).get(0).msg);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginReplyReachesOnRespAndCloses() {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "auth-code";
        // 1 is the SDK's type for a login reply; the code field is not part of the logged line.
        assertTakesReplyAndCloses(WXEntryActivity.class, resp, "onResp type: 1, errCode: 0, errStr: null");
    }

    @Test
    public void payReplyReachesOnRespAndCloses() {
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        resp.errStr = "cancelled";
        // The pay reply's type is 5 and ERR_USER_CANCEL is -2, both written into the expected
        // line.
        assertTakesReplyAndCloses(WXPayEntryActivity.class, resp, "onResp type: 5, errCode: -2, errStr: cancelled");
    }

    @Test
    public void intentNotFromWeChatClosesWithoutReply() {
        // A bare intent carries nothing WeChat's, so nothing is logged and the activity closes at
        // once.
        Activity activity = Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().get();
        assertTrue(ShadowLog.getLogsForTag(TAG).isEmpty());
        assertTrue(activity.isFinishing());
    }
}
