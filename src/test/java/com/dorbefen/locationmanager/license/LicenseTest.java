/*
 * Checks behaviour without a licence under Robolectric. The licence check refuses and shows a
 * toast that appears only after the main looper runs, starting the location service leaves
 * tracking off, and the last two tests exercise calls on a.
 */
package com.dorbefen.locationmanager.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.b.a;
import com.dorbefen.locationmanager.config.SettingsManager;
import com.dorbefen.tslocationmanager.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void unlicensedAppIsRefusedAndToldSo() {
        assertFalse(LocationServiceController.isLicensed(context));
        // No toast yet, because it is posted rather than shown directly. It appears once the main
        // looper idles.
        assertNull(ShadowToast.getLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void startLocationServiceLeavesTrackingStopped() {
        SettingsManager.startLocationService(context);
        // Neither the service nor the enabled flag is on after this start.
        assertFalse(SettingsManager.isServiceRunning(context));
        assertFalse(TSConfig.getInstance(context).getEnabled());
    }

    @Test
    public void pluginLicenceRegistersItsEventAndRefuses() {
        a.a().a(context, a.c);
        // After the call above, the config maps the event returned by Application.fI to a.c.
        assertEquals(a.c, TSConfig.getInstance(context).getPluginForEvent(Application.fI("")));
        assertFalse(a.a().a(context));
    }

    @Test
    public void pluginWithoutAClassIsOnlyLogged() throws Exception {
        // There is no assertion, so the test passes as long as the call does not throw.
        a.a().a(context, new JSONObject().put("plugin", a.c));
    }
}
