/*
 * Runs BleHeartRatePlugin against Robolectric's Bluetooth shadows. connectStrap plants one
 * advertising strap, starts monitoring, gives the created GATT a heart-rate service and drives it
 * to connected. After that, notify feeds raw measurement bytes to the GATT callback and returns
 * the newest event. The tests cover delivery and close on stop, 8- and 16-bit rates with RR
 * intervals, and rejection with Bluetooth off.
 */
package com.syrotix.tdha

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BleHeartRateTest {
    private val web by lazy { WebLayer().launch() }
    private val adapter by lazy { web.activity.getSystemService(BluetoothManager::class.java)!!.adapter }
    /**
     * Shared by connectStrap and notify; its descriptor is attached in connectStrap before the
     * service is offered.
     */
    private val measurement = BluetoothGattCharacteristic(
        UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0
    )
    private lateinit var gatt: BluetoothGatt
    /**
     * The id returned by addListener, used to read the events delivered to that listener.
     */
    private lateinit var listener: String

    /** A strap that advertises the Heart Rate service is found, connects and serves its measurement. */
    private fun connectStrap() {
        shadowOf(adapter).setEnabled(true)
        val strap = adapter.getRemoteDevice("00:11:22:33:44:55")
        // Advertising data: the complete list of 16-bit service UUIDs holds 0x180D.
        val record = ScanRecord.parseFromBytes(byteArrayOf(3, 0x03, 0x0D, 0x18))
        // Queued before startMonitoring so the plugin's scan finds this strap and connects to it.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(strap, record, -50, 0))
        // The listener is registered before monitoring starts so that no event is missed.
        listener = web.post("BleHeartRate", "addListener", JSONObject().put("eventName", "heartRate"))
        assertTrue(web.call("BleHeartRate", "startMonitoring").getJSONObject("data").getBoolean("scanning"))

        // Exactly one GATT must exist, showing the plugin connected once to the first result.
        gatt = shadowOf(strap).bluetoothGatts.single()
        measurement.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0))
        val service = BluetoothGattService(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), 0)
        service.addCharacteristic(measurement)
        // The service must be discoverable before the connection change, which triggers
        // discoverServices.
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(strap).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        // Proves the plugin wrote the enable-notification value to the configuration descriptor.
        assertTrue(shadowOf(gatt).getLatestWrittenBytes()!!.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
    }

    private fun notify(vararg bytes: Int): JSONObject {
        // Calls the three-argument onCharacteristicChanged overload directly, as API 33 and later
        // do.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, measurement, ByteArray(bytes.size) { bytes[it].toByte() })
        web.pump()
        return web.events(listener).last()
    }

    @Test
    fun strapMeasurementsReachTheEventUntilStopped() {
        connectStrap()
        // Flags 0x00 mean an 8-bit rate, so byte 72 is the bpm.
        assertEquals(72, notify(0x00, 72).getInt("bpm"))

        assertTrue(web.call("BleHeartRate", "stopMonitoring").getBoolean("success"))
        // stopMonitoring must close the GATT connection.
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test
    fun parsesEightAndSixteenBitRatesAndRrIntervals() {
        connectStrap()
        // 0xB4 is negative as a signed byte, so the expected 180 shows the rate is read unsigned.
        val eightBit = notify(0x00, 0xB4)
        assertEquals(180, eightBit.getInt("bpm"))
        assertEquals(0, eightBit.getJSONArray("rrIntervals").length())
        // Flag bit 0 is set, so 0x2C, 0x01 read little-endian give 300.
        assertEquals(300, notify(0x01, 0x2C, 0x01).getInt("bpm"))
        // Energy expended (bit 3) is skipped; RR intervals of 1024/1024 s and 512/1024 s follow.
        val withRr = notify(0x18, 80, 0x10, 0x00, 0x00, 0x04, 0x00, 0x02)
        assertEquals(80, withRr.getInt("bpm"))
        assertEquals("[1000,500]", withRr.getJSONArray("rrIntervals").toString())
    }

    @Test
    fun withBluetoothOffStartRejects() {
        shadowOf(adapter).setEnabled(false)
        assertFalse(web.call("BleHeartRate", "startMonitoring").getBoolean("success"))
    }
}
