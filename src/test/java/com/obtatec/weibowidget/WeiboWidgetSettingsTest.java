/*
 * Checks that WeiboWidgetSettings keeps a phone number per widget id, and that both removing ids
 * in a batch and setting one to null leave getPhoneNumber returning null.
 */
package com.obtatec.weibowidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.obtatec.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeiboWidgetSettingsTest {

    @Test
    public void eachWidgetKeepsItsOwnNumberUntilRemovedOrSetToNull() {
        Context context = PhoneHost.app();
        WeiboWidgetSettings settings = WeiboWidgetSettings.getInstance();
        settings.setPhoneNumber(context, 7, "13800000001");
        settings.setPhoneNumber(context, 8, "13800000002");
        settings.setPhoneNumber(context, 9, "13800000003");
        assertEquals("13800000001", settings.getPhoneNumber(context, 7));

        // Ids 7 and 8 are cleared through remove and id 9 through a null number, so each route is
        // checked once.
        settings.remove(context, new int[] { 7, 8 });
        settings.setPhoneNumber(context, 9, null);
        assertNull(settings.getPhoneNumber(context, 7));
        assertNull(settings.getPhoneNumber(context, 8));
        assertNull(settings.getPhoneNumber(context, 9));
    }
}
