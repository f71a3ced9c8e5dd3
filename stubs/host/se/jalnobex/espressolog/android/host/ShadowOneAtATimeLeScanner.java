/*
 * Host correction, not app code: Robolectric's ShadowBluetoothLeScanner keeps its list of running
 * scans unguarded, and its stopScan puts a filtered copy in the list's place. The app's services
 * start and stop their scans on their own threads at the same moment, so one thread's change could
 * be lost: a stopped scan stayed listed, and the devices went on advertising to it. The phone's
 * scanner takes the calls one at a time; this shadow does the same.
 */
package se.jalnobex.espressolog.android.host;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Starts and stops scans one at a time and lists the running scans as they are at the call.
 * src/test/resources/robolectric.properties installs it for every test.
 */
@Implements(BluetoothLeScanner.class)
public class ShadowOneAtATimeLeScanner extends ShadowBluetoothLeScanner {

    @Implementation
    @Override
    protected synchronized void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        super.startScan(filters, settings, callback);
    }

    @Implementation
    @Override
    protected synchronized void stopScan(ScanCallback callback) {
        super.stopScan(callback);
    }

    @Override
    public synchronized List<ScanParams> getActiveScans() {
        return new ArrayList<>(super.getActiveScans());
    }
}
