/*
 * Tests the map screen when Bluetooth is off at launch: a restart dialog shows, and locating waits
 * until a state-on broadcast arrives or a timeout between 9 and 10.1 seconds passes.
 */
package com.brilenor.shitu.epathmap.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.brilenor.shitu.epathmap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothRestartTest extends MapScreenBase {

    @Override
    boolean bluetoothOn() {
        // Reports Bluetooth as off to the base class's setup.
        return false;
    }

    @Test
    public void locatingWaitsForBluetoothToComeOn() {
        assertTrue(activity.progressDialogRestartBle.isShowing());
        assertFalse(activity.sails.isLocatingEngineStarted());
        // The adapter already reads enabled, so it is the STATE_ON broadcast, not the adapter
        // state, that releases locating.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertFalse(activity.progressDialogRestartBle.isShowing());
        assertTrue(activity.sails.isLocatingEngineStarted());
    }

    @Test
    public void afterTheTimeoutLocatingStartsAnyway() {
        advance(9000);
        assertTrue(activity.progressDialogRestartBle.isShowing());
        // At 10.1 s in total the dialog closes, locating starts and the restart toast is shown.
        advance(1100);
        assertFalse(activity.progressDialogRestartBle.isShowing());
        assertTrue(activity.sails.isLocatingEngineStarted());
        assertEquals(activity.getString(R.string.epath_please_handle_restrat_ble), ShadowToast.getTextOfLatestToast());
    }
}
