/*
 * Drives the BluetoothManager singleton through initialization, SCO audio connect and disconnect,
 * aborts, timeouts and re-initialization, with a Robolectric headset profile that reports one
 * connected device. The listener records each callback as "name:status", and the tests compare
 * whole sequences of these strings. Callbacks arrive on the main Looper, so each step runs idle()
 * or idleFor() before checking. The profile proxy must be installed before initialize, which is
 * why pairHeadset runs before every test and runs again before a re-initialization.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** BluetoothManager over Robolectric's Bluetooth shadows, at the SDK level the host reports. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * getInstance hands the same manager to every test, so releaseManager must leave it released
     * for the next test.
     */
    private final BluetoothManager manager = BluetoothManager.getInstance();
    private final List<String> events = new ArrayList<String>();
    private final BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
    /**
     * This field is kept so a test can check the audio state on the profile itself, not only what
     * the manager reports.
     */
    private android.bluetooth.BluetoothHeadset headsetProfile;

    private final BluetoothListener listener = new BluetoothListener() {
        public void onAudioConnected(int status) {
            events.add("audioConnected:" + status);
        }

        public void onAudioDisconnected(int status) {
            events.add("audioDisconnected:" + status);
        }

        public void onBluetoothInitialized(int status) {
            events.add("initialized:" + status);
        }

        public void onBluetoothReleased(int status) {
            events.add("released:" + status);
        }

        public void onDeviceConnected(int status) {
            events.add("deviceConnected:" + status);
        }

        public void onDeviceDisconnected(int status) {
            events.add("deviceDisconnected:" + status);
        }
    };

    @Before
    public void pairHeadset() {
        // The headset profile has the device connected and is registered as the adapter's HEADSET
        // proxy, so initialize finds a connected device.
        headsetProfile = Shadow.newInstanceOf(android.bluetooth.BluetoothHeadset.class);
        shadowOf(headsetProfile).addConnectedDevice(device);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
    }

    @After
    public void releaseManager() {
        // release throws IllegalStateException when a test has already released the manager, so
        // the exception is swallowed here.
        try {
            manager.release();
        } catch (IllegalStateException e) {
            // already released
        }
        // Running the Looper here delivers the queued release before the next test starts.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void initialize(BluetoothManager.BluetoothAudioConnection connection) {
        manager.initialize(context, connection, listener);
        idle();
        // A successful initialize reports status 0 twice, first for initialization and then for
        // the connected device. The list is then cleared so each test checks only its own events.
        assertEquals(Arrays.asList("initialized:0", "deviceConnected:0"), events);
        events.clear();
    }

    @Test
    public void connectsAndDisconnectsScoAudio() {
        initialize(null);
        assertTrue(manager.isDeviceConnected());

        manager.connectAudio();
        idle();
        assertEquals(Arrays.asList("audioConnected:0"), events);
        assertTrue(manager.isAudioConnected());
        // With a null connection type, audio is started on the headset profile itself, and the
        // profile then reports audio connected for the device.
        assertTrue(headsetProfile.isAudioConnected(device));

        manager.disconnectAudio();
        idle();
        assertEquals(Arrays.asList("audioConnected:0", "audioDisconnected:0"), events);
        assertFalse(manager.isAudioConnected());

        manager.release();
        idle();
        // Index 2 is used because the first two entries are the audio connect and disconnect
        // events.
        assertEquals("released:0", events.get(2));
    }

    @Test
    public void audioNeedsAConnectedHeadset() {
        initialize(null);
        Intent gone = new Intent(android.bluetooth.BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
        // The disconnected-state broadcast marks the device as gone, and the manager reports it
        // with UNSPECIFIED_REASON.
        context.sendBroadcast(gone);
        idle();
        manager.connectAudio();
        // No idle runs after connectAudio, so the DEVICE_NOT_CONNECTED failure is reported during
        // the call itself.
        assertEquals(Arrays.asList("deviceDisconnected:" + BluetoothManager.Status.UNSPECIFIED_REASON,
                "audioConnected:" + BluetoothManager.Status.DEVICE_NOT_CONNECTED), events);
    }

    @Test
    public void disconnectingWhileConnectingAbortsTheAttempt() {
        initialize(null);
        manager.connectAudio();
        // The disconnect comes before the Looper runs, so the connect has not completed yet. The
        // connect reports ABORTED_BY_CALLER, and the disconnect still succeeds with 0.
        manager.disconnectAudio();
        idle();
        assertEquals(Arrays.asList("audioConnected:" + BluetoothManager.Status.ABORTED_BY_CALLER, "audioDisconnected:0"),
                events);
    }

    @Test
    public void anAbortedAttemptDoesNotTimeOutLater() {
        initialize(BluetoothManager.BluetoothAudioConnection.AUDIO_MANAGER_SCO);
        manager.connectAudio(1);
        manager.disconnectAudio();
        // Over 2 s the aborted connect gives no second audioConnected event. The disconnect ends
        // in TIMEOUT because no SCO broadcast arrives.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2000));
        assertEquals(Arrays.asList("audioConnected:" + BluetoothManager.Status.ABORTED_BY_CALLER,
                "audioDisconnected:" + BluetoothManager.Status.TIMEOUT), events);
    }

    @Test
    public void initializingBeforeTheReleaseIsDeliveredKeepsTheNewListener() {
        initialize(null);
        // No idle runs between release and initialize, so the release callback is still queued
        // when the new initialization begins.
        manager.release();
        pairHeadset();
        manager.initialize(context, null, listener);
        idle();
        // The last event is checked because the list may also hold callbacks from the earlier
        // release. A final deviceConnected shows the queued release did not undo the new
        // initialization.
        assertEquals("deviceConnected:0", events.get(events.size() - 1));
        events.clear();
        manager.connectAudio();
        idle();
        assertEquals(Arrays.asList("audioConnected:0"), events);
    }

    @Test
    public void audioManagerScoFollowsTheScoBroadcasts() {
        initialize(BluetoothManager.BluetoothAudioConnection.AUDIO_MANAGER_SCO);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        manager.connectAudio(1);
        // With AUDIO_MANAGER_SCO, connectAudio turns on Bluetooth SCO in AudioManager during the
        // call itself.
        assertTrue(audio.isBluetoothScoOn());
        context.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        idle();
        // The connection is reported only after the SCO connected broadcast arrives, not when SCO
        // is switched on.
        assertEquals(Arrays.asList("audioConnected:0"), events);

        // Without the audio-down broadcast the disconnect times out after a second.
        manager.disconnectAudio();
        // Turning SCO off also happens during the call. The callback waits for a broadcast or the
        // timeout.
        assertFalse(audio.isBluetoothScoOn());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        assertEquals(Arrays.asList("audioConnected:0", "audioDisconnected:" + BluetoothManager.Status.TIMEOUT), events);
    }
}
