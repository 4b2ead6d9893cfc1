/*
 * Connects to one heart-rate sensor over Bluetooth LE and turns each notified measurement into a
 * plugin event. startMonitoring drops any earlier session and starts a scan filtered on the
 * heart-rate service. scanCallback stops the scan at the first result and opens GATT, and
 * gattCallback then discovers services and switches on notifications for the measurement. Each
 * notification goes through notifyHeartRate to the listeners. scanner and gatt hold the live scan
 * and connection, and disconnect clears both when called from stopMonitoring, handleOnDestroy or a
 * new start.
 */
package com.syrotix.tdha.plugins

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.UUID

/**
 * Reads a BLE heart-rate strap through the standard Heart Rate Service (0x180D): scans for it,
 * connects, subscribes to Heart Rate Measurement (0x2A37) and emits each measurement as a
 * "heartRate" event.
 */
@CapacitorPlugin(name = "BleHeartRate")
class BleHeartRatePlugin : Plugin() {

    private val HEART_RATE_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
    private val HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
    /**
     * This is the client configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it asks
     * the device to send notifications.
     */
    private val CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * Set while a scan is running; scanCallback uses it to tell the first result from later ones.
     */
    private var scanner: BluetoothLeScanner? = null
    private var gatt: BluetoothGatt? = null

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // The first strap found is the one used.
            if (scanner == null) return
            scanner?.stopScan(this)
            scanner = null
            // autoConnect false asks for a direct connection now, and the GATT handle is kept so
            // disconnect can close it.
            gatt = result.device.connectGatt(context, false, gattCallback)
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Other state changes, disconnection included, are ignored here; gatt stays set until
            // disconnect.
            if (newState == BluetoothProfile.STATE_CONNECTED) gatt.discoverServices()
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // A device without the service or the characteristic stays connected but sends no
            // events.
            val measurement = gatt.getService(HEART_RATE_SERVICE)?.getCharacteristic(HEART_RATE_MEASUREMENT) ?: return
            // This only enables delivery to this callback on the phone; the descriptor write below
            // turns notifications on at the device.
            gatt.setCharacteristicNotification(measurement, true)
            val descriptor = measurement.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG) ?: return
            // From API 33 the value is passed to writeDescriptor; before that it is set on the
            // descriptor object first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            } else {
                @Suppress("DEPRECATION")
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                @Suppress("DEPRECATION")
                gatt.writeDescriptor(descriptor)
            }
        }

        // From API 33 the value comes as an argument; older releases call the overload below.
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            notifyHeartRate(value)
        }

        @Deprecated("Called before API 33")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            notifyHeartRate(characteristic.value)
        }
    }

    @PluginMethod
    fun startMonitoring(call: PluginCall) {
        // A null manager or adapter means no Bluetooth hardware.
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
        if (adapter == null || !adapter.isEnabled) {
            call.reject("Bluetooth indisponível ou desligado.")
            return
        }
        // Ends any earlier scan or connection so only one session exists.
        disconnect()
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(HEART_RATE_SERVICE)).build()
        val leScanner = adapter.bluetoothLeScanner
        scanner = leScanner
        leScanner.startScan(listOf(filter), ScanSettings.Builder().build(), scanCallback)
        // Resolves once scanning starts; the connection and the events follow asynchronously.
        call.resolve(JSObject().apply { put("scanning", true) })
    }

    @PluginMethod
    fun stopMonitoring(call: PluginCall) {
        disconnect()
        call.resolve(JSObject().apply { put("monitoring", false) })
    }

    override fun handleOnDestroy() {
        disconnect()
        super.handleOnDestroy()
    }

    private fun disconnect() {
        scanner?.stopScan(scanCallback)
        scanner = null
        gatt?.disconnect()
        gatt?.close()
        gatt = null
    }

    /**
     * Parses a Heart Rate Measurement: flags bit 0 selects an 8- or 16-bit rate, bit 3 marks the
     * energy expended field (skipped) and bit 4 the RR intervals, in 1/1024 s, sent in ms.
     */
    private fun notifyHeartRate(value: ByteArray) {
        // Only bits 0x01, 0x08 and 0x10 are tested, so sign extension of the flag byte does no
        // harm.
        val flags = value[0].toInt()
        val sixteenBit = flags and 0x01 != 0
        // Byte 1 is masked to 0..255, so 0xB4 gives 180 rather than -76; a 16-bit rate of 0x2C,
        // 0x01 gives 300.
        val bpm = if (sixteenBit) uint16(value, 1) else value[1].toInt() and 0xFF
        // The fields after the rate start at 2 or 3, depending on the rate's size.
        var offset = if (sixteenBit) 3 else 2
        if (flags and 0x08 != 0) offset += 2
        val rrIntervals = JSArray()
        if (flags and 0x10 != 0) {
            // Reads pairs while two bytes remain, so an odd trailing byte is ignored.
            while (offset + 1 < value.size) {
                // Converts 1/1024 s units to ms with rounding; for example, 820 units give 800.78,
                // sent as 801.
                rrIntervals.put(Math.round(uint16(value, offset) * 1000.0 / 1024).toInt())
                offset += 2
            }
        }
        val data = JSObject().apply {
            put("bpm", bpm)
            put("rrIntervals", rrIntervals)
            // The time is taken on arrival at the phone, not from the device.
            put("timestamp", System.currentTimeMillis())
        }
        notifyListeners("heartRate", data)
    }

    private fun uint16(value: ByteArray, offset: Int): Int =
        (value[offset].toInt() and 0xFF) or ((value[offset + 1].toInt() and 0xFF) shl 8)
}
