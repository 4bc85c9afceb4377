package com.synedex.pushlib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.synedex.pushlib.pushcore.EcarPushService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartPushTest {

    @Test
    public void startPushAsksAndroidToStartTheServiceOfTheManifest() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.synedex.pushlib", app.getPackageName());
        EcarPushInterface.startPush(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(EcarPushService.class.getName(), started.getComponent().getClassName());
    }
}
