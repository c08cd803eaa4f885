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
}
