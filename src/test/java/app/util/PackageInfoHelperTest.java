package app.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackageInfoHelperTest {

    @Test
    public void returnsThePackageInfoOfTheRunningApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Under Robolectric the running app is this module, so the expected name is its
        // application id.
        assertEquals("com.ixvora.ixvora",
                PackageInfoHelper.fetchPackageInfo(context.getPackageManager(), context).packageName);
    }
}
