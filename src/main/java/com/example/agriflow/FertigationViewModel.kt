/*
 * Holds the state behind a fertigation screen: user registration, batch inputs, saved batch slots,
 * controller tuning strings and a countdown timer, all kept in one private SharedPreferences
 * store. calculateAndStartAuto turns the batch inputs into a phase delay, a flow time and a target
 * flow rate. It sends them to the device as a little-endian setup packet and starts the countdown.
 * The timer stores an absolute end time or a paused remainder on disk, so init can pick it up
 * again after the process restarts. BLE telemetry comes back through parseTelemetry into
 * StateFlows that the UI observes.
 */
package com.example.agriflow

import android.app.Application
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The suppression covers the deprecated characteristic value setter and the one-argument
 * writeCharacteristic used on devices below API 33.
 */
@Suppress("DEPRECATION")
class FertigationViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * One store holds every key used here: theme, user, current batch inputs, the slot_N_* keys,
     * the PID and calibration strings, and the two timer keys.
     */
    private val prefs: SharedPreferences = application.getSharedPreferences("AgriFlowPrefs", Context.MODE_PRIVATE)

    // UI Preferences
    var isDarkTheme by mutableStateOf(prefs.getBoolean("isDarkTheme", true))

    var userName by mutableStateOf(prefs.getString("userName", "") ?: "")
    var userMobile by mutableStateOf(prefs.getString("userMobile", "") ?: "")
    /**
     * Derived once at construction from the stored values with the same length rule as
     * registerUser, but without its digits-only check.
     */
    var isUserRegistered by mutableStateOf(userName.length > 3 && userMobile.length == 10)

    // PERSISTENT TIMER (Uses Absolute Time so it keeps counting after App Close)
    private var targetEndTime = 0L
    /**
     * Whole seconds left, rounded down; the timer coroutine writes it about once per second, and
     * pause, stop and restore also set it.
     */
    private val _mobileTimeLeftSeconds = MutableStateFlow(0L)
    val mobileTimeLeftSeconds: StateFlow<Long> = _mobileTimeLeftSeconds.asStateFlow()
    /**
     * Only one countdown coroutine runs at a time, because runTimerCoroutine cancels this job
     * before launching a new one.
     */
    private var timerJob: Job? = null

    // Alarm signal: duration in millis to start, -1 to stop, null when consumed
    private val _alarmControlEvent = MutableStateFlow<Long?>(null)
    /**
     * StateFlow does not re-emit a value equal to the current one, so the observer calls
     * consumeAlarmEvent to reset it to null; otherwise a second stop (-1) or an identical duration
     * would go unseen.
     */
    val alarmControlEvent: StateFlow<Long?> = _alarmControlEvent.asStateFlow()

    // BLE
    private val _connectionState = MutableStateFlow("Disconnected")
    val connectionState = _connectionState.asStateFlow()
    private val _batteryVolts = MutableStateFlow(0f)
    val batteryVolts = _batteryVolts.asStateFlow()
    private val _currentFlow = MutableStateFlow(0f)
    val currentFlow = _currentFlow.asStateFlow()

    // Device Status
    private val _systemStatus = MutableStateFlow(0)
    val systemStatus = _systemStatus.asStateFlow()

    // Target volume computed for the current batch
    private val _targetVolumeDisplay = MutableStateFlow(0f)
    val targetVolumeDisplay = _targetVolumeDisplay.asStateFlow()

    /**
     * Batch inputs are kept as raw text and parsed only when used, so blank or invalid entries
     * fall back to the defaults in calculateAndStartAuto.
     */
    var totalPlants by mutableStateOf(prefs.getString("totalPlants", "") ?: "")
    var totalFertilizer by mutableStateOf(prefs.getString("totalFertilizer", "") ?: "")
    var durationMin by mutableStateOf(prefs.getString("durationMin", "") ?: "")
    var batchSize by mutableStateOf(prefs.getString("batchSize", "") ?: "")

    // For Batch Slot Saving
    var saveSlotInput by mutableStateOf("")

    var manualTargetFlow by mutableFloatStateOf(0f)
    var manualDuration by mutableFloatStateOf(0f)

    /**
     * Tuning values stay strings for text fields; sendConfigUpdate parses them to floats when it
     * builds the packet.
     */
    var kp by mutableStateOf(prefs.getString("kp", "19.2") ?: "19.2")
    var ki by mutableStateOf(prefs.getString("ki", "0.15") ?: "0.15")
    var kd by mutableStateOf(prefs.getString("kd", "0.0") ?: "0.0")
    var flowCal by mutableStateOf(prefs.getString("flowCal", "40.5") ?: "40.5")

    // User Custom Phase Time (Default is blank, meaning Auto-Formula is used)
    var customDelayMin by mutableStateOf(prefs.getString("customDelay", "") ?: "")

    init {
        // Placed after all property initializers, so the flows, prefs and timerJob already exist
        // when the countdown resumes.
        restoreTimerState()
    }

    // --- THEME ---
    fun toggleTheme() {
        isDarkTheme = !isDarkTheme
        prefs.edit().putBoolean("isDarkTheme", isDarkTheme).apply()
    }

    // --- REGISTRATION ---
    fun registerUser(name: String, mobile: String): Boolean {
        if (name.length > 3 && mobile.length == 10 && mobile.all { it.isDigit() }) {
            userName = name
            userMobile = mobile
            prefs.edit().putString("userName", name).putString("userMobile", mobile).apply()
            isUserRegistered = true
            return true
        }
        return false
    }

    // --- BATCH SLOTS ---
    fun saveBatchToSlot(slot: Int) {
        // Slots 1 through 21 are stored under four keys each, and resetToDefaults clears the same
        // range.
        if (slot !in 1..21) return
        prefs.edit().apply {
            putString("slot_${slot}_plants", totalPlants)
            putString("slot_${slot}_fert", totalFertilizer)
            putString("slot_${slot}_min", durationMin)
            putString("slot_${slot}_batch", batchSize)
            apply()
        }
    }

    /**
     * Only the plants key is checked, since saveBatchToSlot always writes all four keys together.
     */
    fun isSlotHasData(slot: Int): Boolean {
        return prefs.contains("slot_${slot}_plants")
    }

    // Get Details for UI Display (e.g. 3m, 12.5L target)
    fun getBatchDetails(slot: Int): Pair<String, String> {
        val tPlants = prefs.getString("slot_${slot}_plants", "1")?.toDoubleOrNull() ?: 1.0
        val tFert = prefs.getString("slot_${slot}_fert", "0")?.toDoubleOrNull() ?: 0.0
        val bSize = prefs.getString("slot_${slot}_batch", "1")?.toDoubleOrNull() ?: 1.0
        val mins = prefs.getString("slot_${slot}_min", "0") ?: "0"

        // Example: plants 100, fertilizer 50 and batch 20 give 50/100*20 = 10.0, shown as "10.0L"
        // next to the stored minutes, such as "3m".
        val targetVol = (tFert / tPlants) * bSize
        return Pair("${mins}m", "%.1fL".format(targetVol))
    }

    // Load Slot -> Fill UI -> Trigger Setup
    fun loadAndStartBatch(slot: Int, gatt: BluetoothGatt?): Boolean {
        if (slot !in 1..21) return false
        val p = prefs.getString("slot_${slot}_plants", "")
        // A slot without a plants value counts as empty and leaves the current inputs untouched.
        if (p.isNullOrEmpty()) return false

        totalPlants = p
        totalFertilizer = prefs.getString("slot_${slot}_fert", "") ?: ""
        durationMin = prefs.getString("slot_${slot}_min", "") ?: ""
        batchSize = prefs.getString("slot_${slot}_batch", "") ?: ""

        // The loaded values pass through saveData inside calculateAndStartAuto, so they also
        // become the stored current inputs.
        return calculateAndStartAuto(gatt)
    }

    // --- FORMULA & LOGIC ---
    fun calculateAndStartAuto(gatt: BluetoothGatt?): Boolean {
        // Runs before any check, so edits are persisted even when the start is refused.
        saveData() // Save current edits to SharedPrefs
        val userInputDuration = durationMin.toIntOrNull() ?: 0
        if (userInputDuration <= 0) return false

        // --- VALIDATION LOGIC ---
        val tPlants = totalPlants.toDoubleOrNull() ?: 1.0
        val tFert = totalFertilizer.toDoubleOrNull() ?: 0.0
        val cBatch = batchSize.toDoubleOrNull() ?: 1.0

        // Stop if Total Plants < Batch Size
        if (tPlants < cBatch) return false

        // --- PHASE TIME FORMULA ---
        // t = 1.4 * (ln D / ln 5)
        val calculatedDelay = 1.4 * (ln(userInputDuration.toDouble()) / ln(5.0))

        // Check if User provided custom time
        val customVal = customDelayMin.toDoubleOrNull()
        // userInputDuration / 2 is integer division: for 25 minutes the limit is 12, so a custom
        // 10 is used, while 12 or a non-number falls back to the formula.
        val finalDelay = if (customDelayMin.isNotEmpty() && customVal != null && customVal < (userInputDuration / 2)) {
            customVal
        } else {
            calculatedDelay
        }

        // Executing Duration (Total - 2 * Delay)
        val Tflow = userInputDuration - (2 * finalDelay)

        // Target Volume = Index * (Fertilizer / Plants)
        val Vtarget = (tFert / tPlants) * cBatch

        // Calculate Base Flow
        val targetFlow = Vtarget / Tflow

        // Update UI to show target volume immediately
        _targetVolumeDisplay.value = Vtarget.toFloat()

        // Send Setup Packet
        sendSetupCommand(finalDelay.roundToInt(), Tflow.roundToInt(), targetFlow.toFloat(), gatt)
        // The countdown starts even when gatt is null and no setup packet was sent.
        startNewTimer(userInputDuration) // Start Countdown

        return true
    }

    // --- TIMER LOGIC (MOBILE SIDE) ---
    fun startNewTimer(minutes: Int) {
        // The 1000L literal makes the product a Long; for example, 3 minutes becomes 180000 ms.
        val durationMillis = minutes * 60 * 1000L
        // An absolute wall-clock end time, rather than a counter, is what lets restoreTimerState
        // compute the remainder after the app was closed.
        targetEndTime = System.currentTimeMillis() + durationMillis

        // Save to disk for "App Close" survival
        prefs.edit()
            .putLong("timer_target_end", targetEndTime)
            .remove("paused_remaining_millis") // Clear paused state if starting new
            .apply()

        runTimerCoroutine()

        // Signal alarm start
        _alarmControlEvent.value = durationMillis
    }

    fun pauseTimer() {
        val now = System.currentTimeMillis()
        // Does nothing while already paused or stopped, because targetEndTime is 0 then.
        if (targetEndTime > now) {
            val remainingMillis = targetEndTime - now

            // Save remaining time to disk
            prefs.edit()
                .putLong("paused_remaining_millis", remainingMillis)
                .remove("timer_target_end")
                .apply()

            // Zero also makes the coroutine loop condition false and tells its exit path that no
            // stored key needs clearing.
            targetEndTime = 0L // Stop active sync
            _mobileTimeLeftSeconds.value = remainingMillis / 1000
            timerJob?.cancel()

            // Signal alarm stop
            _alarmControlEvent.value = -1L
        }
    }

    fun resumeTimer() {
        // Resume depends only on the stored remainder, so it still works after a restart that left
        // the timer paused.
        val pausedRemaining = prefs.getLong("paused_remaining_millis", 0L)
        if (pausedRemaining > 0) {
            // Restore target end time based on NOW + remaining
            targetEndTime = System.currentTimeMillis() + pausedRemaining

            // Move from paused to active in disk
            prefs.edit()
                .putLong("timer_target_end", targetEndTime)
                .remove("paused_remaining_millis")
                .apply()

            runTimerCoroutine()

            // Signal alarm resume
            _alarmControlEvent.value = pausedRemaining
        }
    }

    fun stopTimer() {
        timerJob?.cancel()
        targetEndTime = 0L
        _mobileTimeLeftSeconds.value = 0L
        prefs.edit()
            .remove("timer_target_end")
            .remove("paused_remaining_millis")
            .apply()

        // Signal alarm stop
        _alarmControlEvent.value = -1L
        SoundManager.stopSound()
    }

    /**
     * The two keys are written so that only one is present at a time; an active end time already
     * in the past falls through to the paused check.
     */
    private fun restoreTimerState() {
        val pausedRemaining = prefs.getLong("paused_remaining_millis", 0L)
        val activeTarget = prefs.getLong("timer_target_end", 0L)

        if (activeTarget > System.currentTimeMillis()) {
            // Timer was running
            targetEndTime = activeTarget
            runTimerCoroutine()
        } else if (pausedRemaining > 0) {
            // Timer was paused
            _mobileTimeLeftSeconds.value = pausedRemaining / 1000
        } else {
            _mobileTimeLeftSeconds.value = 0L
        }
    }

    fun consumeAlarmEvent() {
        _alarmControlEvent.value = null
    }

    private fun runTimerCoroutine() {
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            // The remainder is recomputed from the clock each pass instead of being decremented,
            // so delay drift does not build up; 59999 ms left shows as 59.
            while (targetEndTime > System.currentTimeMillis()) {
                val left = targetEndTime - System.currentTimeMillis()
                _mobileTimeLeftSeconds.value = left / 1000
                delay(1000)
            }
            _mobileTimeLeftSeconds.value = 0L
            // Reached only on natural expiry, because pause and stop cancel the job during delay;
            // expiry clears the stored key but sends no alarm event.
            if (targetEndTime != 0L) {
                targetEndTime = 0L
                prefs.edit().remove("timer_target_end").apply()
            }
        }
    }

    fun sendSetupCommand(delayMin: Int, durationMin: Int, flowRate: Float, gatt: BluetoothGatt?) {
        if (gatt == null) return
        // 9-byte packet: command byte 0x00, two 16-bit shorts (delay, flow minutes) and a 32-bit
        // float flow rate, all little-endian; toShort keeps only the low 16 bits.
        val buffer = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(0x00.toByte()) // Command 0x00 (Setup)
        buffer.putShort(delayMin.toShort())
        buffer.putShort(durationMin.toShort())
        buffer.putFloat(flowRate)
        writeCharacteristic(gatt, buffer.array())
    }

    // System Control Command 0xC0
    fun sendSystemCmd(cmdId: Int, gatt: BluetoothGatt?) {
        if (gatt == null) return
        // Command structure: 0xC0 followed by the command ID
        val data = byteArrayOf(0xC0.toByte(), cmdId.toByte())
        writeCharacteristic(gatt, data)
    }

    fun sendConfigUpdate(gatt: BluetoothGatt?) {
        saveData() // Save current batch inputs
        // Tuning strings are persisted before the gatt check, so they are saved even when nothing
        // is sent.
        prefs.edit().putString("kp", kp).putString("ki", ki).putString("kd", kd).putString("flowCal", flowCal)
            .putString("customDelay", customDelayMin).apply()
        if (gatt == null) return
        // 17 bytes: command 0x40, then kp, ki, kd and flowCal as little-endian floats, with fixed
        // fallbacks when a field does not parse.
        val buffer = ByteBuffer.allocate(17).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(0x40.toByte())
        buffer.putFloat(kp.toFloatOrNull() ?: 1.0f)
        buffer.putFloat(ki.toFloatOrNull() ?: 0.0f)
        buffer.putFloat(kd.toFloatOrNull() ?: 0.0f)
        buffer.putFloat(flowCal.toFloatOrNull() ?: 7.5f)
        writeCharacteristic(gatt, buffer.array())
    }

    fun saveData() {
        prefs.edit().putString("totalPlants", totalPlants)
            .putString("totalFertilizer", totalFertilizer)
            .putString("durationMin", durationMin)
            .putString("batchSize", batchSize)
            .apply()
    }

    /**
     * sendConfigUpdate without a gatt sends nothing and only stores the batch inputs and the reset
     * PID, calibration and phase time strings.
     */
    fun resetToDefaults() {
        // These reset values differ from the fallbacks used when no preference is stored (19.2,
        // 0.15, 0.0, 40.5).
        kp = "1.2"
        ki = "0.05"
        kd = "0.1"
        flowCal = "7.5"
        customDelayMin = ""
        sendConfigUpdate(null)
        // Clears all saved slots but leaves the user, theme, current batch inputs and timer keys
        // in place.
        val editor = prefs.edit()
        for (i in 1..21) {
            editor.remove("slot_${i}_plants")
            editor.remove("slot_${i}_fert")
            editor.remove("slot_${i}_min")
            editor.remove("slot_${i}_batch")
        }
        editor.apply()
    }

    private fun writeCharacteristic(gatt: BluetoothGatt, value: ByteArray) {
        // Returns silently when the service or characteristic is absent, so a failed lookup drops
        // the packet with no error.
        val service = gatt.getService(SERVICE_UUID) ?: return
        val characteristic = service.getCharacteristic(UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")) ?: return
        // API 33 and later pass the bytes directly; older versions set them on the characteristic
        // before writing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        } else {
            characteristic.value = value
            characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            gatt.writeCharacteristic(characteristic)
        }
    }

    fun parseTelemetry(data: ByteArray) {
        // Expects at least 12 bytes: battery float, flow float and status int, all little-endian;
        // any extra bytes are ignored and shorter packets are dropped.
        if (data.size < 12) return
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        _batteryVolts.value = buffer.float
        _currentFlow.value = buffer.float
        _systemStatus.value = buffer.int // Read System Status from the device
        // Each accepted packet marks the link as connected, overriding any status set earlier
        // through setConnectionStatus.
        _connectionState.value = "Connected"
    }

    fun setConnectionStatus(status: String) { _connectionState.value = status }
}
