package com.bradania.android.sdk.Tests;

import static org.junit.Assert.*;

import android.content.Context;

import com.bradania.android.sdk.speedtest.NetworkCallback;
import com.bradania.android.sdk.speedtest.NetworkHelper;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppProfileTest {

    // The licence gate grants nothing, and the server lookup stops at it.
    @Test
    public void grantsNoRights() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        AppProfile profile = AppProfile.getProfile(c);
        for (Method m : AppProfile.class.getMethods()) {
            if (m.getReturnType() == boolean.class && m.getParameterCount() == 0) {
                assertFalse(m.getName(), (Boolean) m.invoke(profile));
            }
        }
        assertNull(profile.getServersUrl());
        assertEquals(0, AppProfile.profileId);
        String[] error = new String[1];
        NetworkHelper.getCloseServers(c, new NetworkCallback() {
            public void onSuccess(Object data) { fail(); }
            public void onError(String e) { error[0] = e; }
        }, false);
        assertTrue(error[0], error[0].startsWith("Wrong clientId"));
    }
}
