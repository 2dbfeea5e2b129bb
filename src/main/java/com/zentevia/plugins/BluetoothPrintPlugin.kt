/*
 * Capacitor plugin that sends a text payload as raw bytes to a Bluetooth printer. The print call
 * checks its address and data options on the calling thread and rejects at once if either is
 * missing. It then moves to a background coroutine that opens an RFCOMM socket to the device on a
 * fixed service UUID, writes the bytes and closes the socket. The call resolves once the socket is
 * closed, or rejects with the exception's message.
 */
package com.zentevia.plugins

import android.bluetooth.BluetoothManager
import android.content.Context
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@CapacitorPlugin(name = "BluetoothPrint")
class BluetoothPrintPlugin : Plugin() {

    /**
     * Supervisor job, so one failed print coroutine does not cancel the scope used by later calls.
     */
    private val pluginScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @PluginMethod
    fun print(call: PluginCall) {
        val address = call.getString("address") ?: return call.reject("address required")
        val data = call.getString("data") ?: return call.reject("data required")
        // One byte per character, so ESC/POS control codes reach the printer unchanged.
        val bytes = data.toByteArray(Charsets.ISO_8859_1)

        pluginScope.launch {
            try {
                val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
                val adapter = manager?.adapter ?: return@launch call.reject("Bluetooth not available")
                val uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
                // use closes the socket even when connect or write throws; that exception then
                // reaches the catch and becomes a rejection.
                adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(uuid).use { socket ->
                    socket.connect()
                    socket.outputStream.write(bytes)
                    socket.outputStream.flush()
                }
                call.resolve()
            } catch (e: Exception) {
                call.reject("Bluetooth print failed: ${e.message}")
            }
        }
    }
}
