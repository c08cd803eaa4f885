package com.evledex.dzfs.common.utils;

import android.content.Context;

import com.evledex.dzfs.common.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SPHelperTest {

    @Test
    public void nothingSavedReadsUnconfiguredAndNoAddress() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(Constant.UNCONFIG_MODE, SPHelper.getMode(context));
        assertEquals("", SPHelper.getAddress(context));
    }

    @Test
    public void savedValuesSurviveANewReader() {
        Context context = RuntimeEnvironment.getApplication();
        SPHelper.saveMode(context, Constant.USB_MODE);
        SPHelper.saveAddress(context, "10.0.0.2");
        assertEquals(Constant.USB_MODE, SPHelper.getMode(context.getApplicationContext()));
        assertEquals("10.0.0.2", SPHelper.getAddress(context.getApplicationContext()));
    }
}
