/*
 * Builds the Cordova host under Robolectric and checks two things the app's configuration sets up.
 * First, the service name Agora must resolve to the com.belrinia.Agora plugin. Second, the package
 * must both hold the JPUSH_MESSAGE permission and define it at signature level.
 */
package com.beltatra.ygoth.agora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import com.belrinia.Agora;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsAndMapsAgoraToThePlugin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        // Cordova's getPlugin creates the plugin if it does not exist yet, so this also shows the
        // class can be instantiated.
        assertTrue(appView.getPluginManager().getPlugin("Agora") instanceof Agora);
    }

    @Test
    public void holdsTheJpushMessagePermission() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(PackageManager.PERMISSION_GRANTED, app.getPackageManager()
                .checkPermission(Manifest.permission.JPUSH_MESSAGE, app.getPackageName()));
        // Signature protection means only apps signed with the same certificate can be granted the
        // permission.
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, app.getPackageManager()
                .getPermissionInfo(Manifest.permission.JPUSH_MESSAGE, 0).getProtection());
    }
}
