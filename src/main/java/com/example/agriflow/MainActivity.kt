/*
 * Hosts the app's single activity. It builds a Compose UI whose colours come from AgriTheme, and
 * it shows registration until the view model reports a registered user, then a three-page pager of
 * dashboard, batch slots and settings. It finds the controller by a BLE scan filtered on
 * SERVICE_UUID, connects, enables telemetry notifications and feeds each notification to the view
 * model's parseTelemetry. The resulting BluetoothGatt is kept in Compose state so screens
 * recompose on connect and disconnect, and it is passed to each view-model call that sends a
 * command. Alarm requests arrive as a flow from the view model and become AlarmManager broadcasts
 * to AlarmReceiver.
 */
package com.example.agriflow

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.ParcelUuid
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.List
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

// The controller's Nordic UART service: commands go to 6E400002, telemetry comes from 6E400003.
val SERVICE_UUID: UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
/**
 * The characteristic whose notifications carry telemetry; onServicesDiscovered subscribes to it.
 */
val TELEMETRY_UUID: UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E")
/**
 * The standard Client Characteristic Configuration descriptor. Writing ENABLE_NOTIFICATION_VALUE
 * to it makes the device send notifications, while setCharacteristicNotification alone only routes
 * them on the phone side.
 */
val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

// systemStatus codes of the telemetry, as words, and the ids of the 0xC0 system commands
val STATUS_WORDS = listOf("IDLE", "RUNNING", "PAUSED", "FAILED")
/**
 * Indices into STATUS_WORDS. While the status is either one, the dashboard's pause button sends
 * CMD_RESUME instead of CMD_PAUSE.
 */
const val STATUS_PAUSED = 2
const val STATUS_FAILED = 3
/**
 * Each command is sent together with the matching timer call (pauseTimer, resumeTimer, stopTimer),
 * so the phone's countdown and the controller move together.
 */
const val CMD_PAUSE = 1
const val CMD_RESUME = 2
const val CMD_STOP = 3

/**
 * Shown by the dashboard and the slots screen when calculateAndStartAuto or loadAndStartBatch
 * returns false.
 */
const val NOTHING_STARTED = "Nothing started: enter a duration and at least as many plants as the batch size"

/**
 * Owns the GATT connection and the alarm wiring. The screen composables are members so they can
 * read gatt and slotsVersion directly and call connect and stop.
 */
class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before anything else uses it; every composable and callback reads it.
     */
    private lateinit var viewModel: FertigationViewModel

    /** The connected controller, handed to every view-model call that writes to it; null while not connected. */
    private var gatt by mutableStateOf<BluetoothGatt?>(null)
    /**
     * A counter with no meaning of its own. Bumping it after a save or a reset changes the key of
     * the remember in SlotsScreen, so the list of filled slots is recomputed.
     */
    private var slotsVersion by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A factory of its own: the shared one keeps the first Application it was given
        viewModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application))[FertigationViewModel::class.java]
        // Collected in lifecycleScope, so alarm requests are handled only while the activity is
        // alive; null values are ignored.
        lifecycleScope.launch { viewModel.alarmControlEvent.collect { it?.let(::controlAlarm) } }
        setContent {
            val c = if (viewModel.isDarkTheme) AgriTheme.darkColors else AgriTheme.lightColors
            // The platform scheme is only a base: primary, secondary, error and onSurface are
            // overwritten with the app colours, and the full set is also provided through
            // localAgriColors for AgriTheme.colors.
            val scheme = if (c.isDark) darkColorScheme() else lightColorScheme()
            MaterialTheme(scheme.copy(primary = c.primary, secondary = c.secondary, error = c.error, onSurface = c.textPrimary)) {
                CompositionLocalProvider(localAgriColors provides c) {
                    Surface(Modifier.fillMaxSize(), color = c.background) {
                        // MainScreen is shown only while isUserRegistered is true; otherwise
                        // registration fills the window.
                        if (viewModel.isUserRegistered) MainScreen() else RegistrationScreen()
                    }
                }
            }
        }
    }

    // A positive value sets the alarm that many milliseconds ahead, -1 cancels it
    private fun controlAlarm(millis: Long) {
        val alarms = getSystemService(ALARM_SERVICE) as AlarmManager
        // Request code 0 with the same explicit intent yields an equal PendingIntent each time, so
        // the cancel branch matches an alarm set earlier.
        val alarm = PendingIntent.getBroadcast(this, 0, Intent(this, AlarmReceiver::class.java), PendingIntent.FLAG_IMMUTABLE)
        // RTC_WAKEUP with a wall-clock time, allowed to fire while idle: millis 300000 fires five
        // minutes from now. Zero and negatives other than -1 set nothing.
        if (millis > 0) alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + millis, alarm)
        else if (millis == -1L) alarms.cancel(alarm)
        // Called whatever the value, so an unrecognised value is consumed as well.
        viewModel.consumeAlarmEvent()
    }

    /**
     * Runs on CONNECT. If any permission is missing it only requests them and returns, so the user
     * must tap again once they are granted; otherwise it scans for the first device advertising
     * SERVICE_UUID.
     */
    private fun connect() {
        // From Android 12, BLE needs separate scan and connect permissions; older versions need
        // fine location to scan.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (permissions.any { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) {
            // requestPermissions returns Unit, so this returns without starting a scan.
            return requestPermissions(permissions, 1)
        }
        // The scanner is null when Bluetooth is off; nothing happens then and the status text is
        // left unchanged.
        val scanner = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeScanner ?: return
        viewModel.setConnectionStatus("Connecting")
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE_UUID)).build()
        scanner.startScan(listOf(filter), ScanSettings.Builder().build(), object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // The scan stops at the first match, so with several controllers in range the
                // first one reported is used.
                scanner.stopScan(this)
                // With autoConnect false the connection is attempted directly now rather than
                // waited for in the background.
                result.device.connectGatt(this@MainActivity, false, gattCallback)
            }
        })
    }

    @Suppress("DEPRECATION")
    private val gattCallback = object : BluetoothGattCallback() {
        // The status argument is ignored; only the new state decides what happens.
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt = g
                viewModel.setConnectionStatus("Connected")
                // Service discovery follows each connect, and its result arrives in
                // onServicesDiscovered.
                g.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt = null
                viewModel.setConnectionStatus("Disconnected")
                // Closing releases this client, so a later connect() builds a fresh BluetoothGatt.
                g.close()
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // Returns quietly if the service, characteristic or descriptor is missing, leaving the
            // link up but with no telemetry.
            val telemetry = g.getService(SERVICE_UUID)?.getCharacteristic(TELEMETRY_UUID) ?: return
            g.setCharacteristicNotification(telemetry, true)
            val cccd = telemetry.getDescriptor(CCCD_UUID) ?: return
            // API 33 takes the value as an argument; older versions read it from the descriptor
            // object.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            } else {
                cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                g.writeDescriptor(cccd)
            }
        }

        // On API 33 and above the value arrives as its own array rather than being read from the
        // characteristic.
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) =
            viewModel.parseTelemetry(value)

        // Below API 33 only this form is called
        @Deprecated("Deprecated in API 33")
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) =
            viewModel.parseTelemetry(ch.value)
    }

    @Composable
    private fun RegistrationScreen() {
        var name by rememberSaveable { mutableStateOf("") }
        var mobile by rememberSaveable { mutableStateOf("") }
        // Name and number survive rotation through rememberSaveable, but this error flag does not
        // and starts false again.
        var refused by remember { mutableStateOf(false) }
        Page {
            Image(painterResource(R.drawable.agriflow), null, Modifier.size(72.dp))
            Label(stringResource(R.string.app_name), 24, weight = FontWeight.Bold)
            Field("Name", name, KeyboardType.Text) { name = it }
            Field("Mobile number", mobile, KeyboardType.Phone) { mobile = it }
            if (refused) Label("Enter a name of 4 or more letters and a 10-digit mobile number", color = AgriTheme.colors.error)
            // A false result from registerUser shows the error line above; a true result clears
            // it.
            Action("REGISTER") { refused = !viewModel.registerUser(name, mobile) }
        }
    }

    @Composable
    private fun MainScreen() {
        // Three pages, matching the three branches in the pager and the three navigation items.
        val pagerState = rememberPagerState { 3 }
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(16.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Label("Hello, ${viewModel.userName}", 18, weight = FontWeight.Bold, modifier = Modifier.weight(1f))
                TextButton(viewModel::toggleTheme) {
                    Label(if (viewModel.isDarkTheme) "LIGHT THEME" else "DARK THEME", color = AgriTheme.colors.secondary)
                }
            }
            HorizontalPager(pagerState, Modifier.weight(1f)) { page ->
                Page {
                    // Any page other than 0 or 1 falls through to settings.
                    when (page) {
                        0 -> DashboardScreen()
                        1 -> SlotsScreen()
                        else -> SettingsScreen()
                    }
                }
            }
            AgriBottomNav(pagerState)
        }
    }

    @Composable
    private fun AgriBottomNav(pagerState: PagerState) {
        // Scrolling the pager is a suspend call, so each click launches it in a scope tied to this
        // composable.
        val scope = rememberCoroutineScope()
        val items = listOf(
            Triple("Dashboard", Icons.Rounded.Home, ScrollToDashboard(pagerState)),
            Triple("Batches", Icons.AutoMirrored.Rounded.List, ScrollToBatches(pagerState)),
            Triple("Settings", Icons.Rounded.Settings, ScrollToSettings(pagerState))
        )
        NavigationBar(containerColor = AgriTheme.colors.surface) {
            // The list index doubles as the page number: it decides which item is selected, and
            // the third element of each triple is launched as the coroutine body on click.
            items.forEachIndexed { page, (title, icon, scroll) ->
                NavigationBarItem(
                    pagerState.currentPage == page, { scope.launch(block = scroll) },
                    { Icon(icon, null) }, label = { Label(title, 12) }
                )
            }
        }
    }

    @Composable
    private fun DashboardScreen() {
        val c = AgriTheme.colors
        // Each flow is collected as Compose state, so telemetry updates recompose this page.
        val connection by viewModel.connectionState.collectAsState()
        val volts by viewModel.batteryVolts.collectAsState()
        val flow by viewModel.currentFlow.collectAsState()
        val status by viewModel.systemStatus.collectAsState()
        val target by viewModel.targetVolumeDisplay.collectAsState()
        val left by viewModel.mobileTimeLeftSeconds.collectAsState()
        var refused by remember { mutableStateOf(false) }
        Label("Fertigation dashboard", 20, weight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Label("Controller: $connection", modifier = Modifier.weight(1f))
            // CONNECT is offered only while there is no live GATT.
            if (gatt == null) Action("CONNECT", c.secondary, ::connect)
        }
        Label("Battery %.2f V   Flow %.2f L/min".format(volts, flow))
        // Codes outside the table show as a number: status 7 prints "CODE 7".
        Label("Status: ${STATUS_WORDS.getOrElse(status) { "CODE $status" }}")
        Label("Target volume %.1f L".format(target))
        // Seconds are split into mm:ss, so 125 seconds left shows 02:05.
        Label("Time left %02d:%02d".format(left / 60, left % 60), 28, c.primary, FontWeight.Bold)
        // The fields edit view-model strings directly; parsing and checking happen inside
        // calculateAndStartAuto.
        Field("Total plants", viewModel.totalPlants) { viewModel.totalPlants = it }
        Field("Total fertilizer", viewModel.totalFertilizer) { viewModel.totalFertilizer = it }
        Field("Duration (min)", viewModel.durationMin) { viewModel.durationMin = it }
        Field("Batch size", viewModel.batchSize) { viewModel.batchSize = it }
        if (refused) Label(NOTHING_STARTED, color = c.error)
        Action("START AUTO") { refused = !viewModel.calculateAndStartAuto(gatt) }
        // Paused and failed both make the button resume; any other status pauses.
        val isPausedOrFail = status == STATUS_PAUSED || status == STATUS_FAILED
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({
                if (isPausedOrFail) {
                    // The phone timer changes before the command is sent, and sendSystemCmd
                    // receives gatt even when it is null.
                    viewModel.resumeTimer()
                    viewModel.sendSystemCmd(CMD_RESUME, gatt)
                } else {
                    viewModel.pauseTimer()
                    viewModel.sendSystemCmd(CMD_PAUSE, gatt)
                }
            }, colors = ButtonDefaults.buttonColors(c.warning)) { PauseResumeButtonContent(isPausedOrFail)(this) }
            Action("STOP", c.error, ::stop)
        }
        // The manual panel exists only while connected, because its start action writes to g.
        gatt?.let { g ->
            ManualFlowPanel(viewModel, g, {
                // The slider's float minutes are rounded once and used for both the controller and
                // the countdown, so both agree: 12.6 becomes 13.
                val minutes = viewModel.manualDuration.roundToInt()
                viewModel.sendSetupCommand(0, minutes, viewModel.manualTargetFlow, g)
                viewModel.startNewTimer(minutes)
            }, { viewModel.manualTargetFlow = it }, ::stop, 0)(currentComposer, 0)
        }
    }

    // Stops the countdown and its alarm, and the controller
    private fun stop() {
        // The countdown and its alarm are stopped first, then the stop command is sent with
        // whatever gatt holds, null included.
        viewModel.stopTimer()
        viewModel.sendSystemCmd(CMD_STOP, gatt)
    }

    @Composable
    private fun SlotsScreen() {
        var refused by remember { mutableStateOf(false) }
        Label("Batch slots", 20, weight = FontWeight.Bold)
        Field("Slot number (1-21)", viewModel.saveSlotInput, KeyboardType.Number) { viewModel.saveSlotInput = it }
        Action("SAVE CURRENT BATCH") {
            // Text that is not a number becomes slot 0; range checking is left to saveBatchToSlot.
            viewModel.saveBatchToSlot(viewModel.saveSlotInput.toIntOrNull() ?: 0)
            slotsVersion++
        }
        if (refused) Label(NOTHING_STARTED, color = AgriTheme.colors.error)
        // Slots 1 to 21 are checked through isSlotHasData only when slotsVersion changes, not on
        // every recomposition. A slot filled any other way appears only after the next bump.
        for (slot in remember(slotsVersion) { (1..21).filter(viewModel::isSlotHasData) }) {
            val (minutes, litres) = viewModel.getBatchDetails(slot)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Label("Slot $slot: $minutes, $litres", modifier = Modifier.weight(1f))
                // A false result from loadAndStartBatch shows NOTHING_STARTED above the list.
                Action("START") { refused = !viewModel.loadAndStartBatch(slot, gatt) }
            }
        }
    }

    @Composable
    private fun SettingsScreen() {
        Label("Controller settings", 20, weight = FontWeight.Bold)
        // Gains and calibration stay as text in the view model until SEND passes them on through
        // sendConfigUpdate.
        Field("Kp", viewModel.kp) { viewModel.kp = it }
        Field("Ki", viewModel.ki) { viewModel.ki = it }
        Field("Kd", viewModel.kd) { viewModel.kd = it }
        Field("Flow calibration", viewModel.flowCal) { viewModel.flowCal = it }
        Field("Custom phase time (min, blank for the formula)", viewModel.customDelayMin) { viewModel.customDelayMin = it }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Action("SEND") { viewModel.sendConfigUpdate(gatt) }
            Action("RESET TO DEFAULTS", AgriTheme.colors.warning) {
                // The slot list is rescanned after a reset, so it shows whatever resetToDefaults
                // left in the slots.
                viewModel.resetToDefaults()
                slotsVersion++
            }
        }
    }
}

/** Sounds the alarm when the countdown's time is up; stopTimer silences it. */
class AlarmReceiver : BroadcastReceiver() {
    /**
     * Only plays the sound; the intent's contents are not read.
     */
    override fun onReceive(context: Context, intent: Intent) = SoundManager.playSound(context)
}

/**
 * The manual flow panel, drawn into the caller's composition through [composer]: a slider for the
 * target flow, the duration, and start and stop actions.
 */
@Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
fun manualFlowPanel(
    viewModel: FertigationViewModel,
    gatt: BluetoothGatt,
    onStartManual: () -> Unit,
    onValueChange: (Float) -> Unit,
    onStopManual: () -> Unit,
    changed: Int,
    composer: Composer,
    changedFlags: Int
) {
    // The body is built as a composable lambda and invoked with the given composer and
    // changedFlags, so it runs in that composer's composition; changed is not used.
    val content = @Composable {
        Label("Manual flow %.1f L/min".format(viewModel.manualTargetFlow), 18, weight = FontWeight.Bold)
        // Flow runs from 0 to 10 L/min without steps, and each change goes through the caller's
        // onValueChange.
        Slider(viewModel.manualTargetFlow, onValueChange, valueRange = 0f..10f)
        Label("Manual duration %d min".format(viewModel.manualDuration.roundToInt()))
        // Duration runs from 0 to 60 min; 59 steps give 61 stops, one per whole minute, written
        // straight to the view model.
        Slider(viewModel.manualDuration, { viewModel.manualDuration = it }, valueRange = 0f..60f, steps = 59)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Action("START MANUAL", onClick = onStartManual)
            Action("STOP MANUAL", AgriTheme.colors.error, onStopManual)
        }
    }
    (content as (Composer, Int) -> Unit)(composer, changedFlags)
}

/**
 * Every page scrolls vertically and spaces its children 8 dp apart.
 */
@Composable
private fun Page(content: @Composable () -> Unit) = Column(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp)
) { content() }

/**
 * Size and weight pass through getScaledSp and getBoosted before reaching Text, so every label in
 * the app goes through them.
 */
@Composable
private fun Label(
    text: String,
    size: Int = 14,
    color: Color = AgriTheme.colors.textPrimary,
    weight: FontWeight = FontWeight.Normal,
    modifier: Modifier = Modifier
) = Text(text, modifier, color, getScaledSp(size), fontWeight = getBoosted(weight))

/**
 * The keyboard type is only a hint, so any text, including non-numbers, can still reach onChange.
 */
@Composable
private fun Field(label: String, value: String, type: KeyboardType = KeyboardType.Decimal, onChange: (String) -> Unit) =
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(), singleLine = true,
        label = { Label(label, 12, AgriTheme.colors.textSecondary) },
        keyboardOptions = KeyboardOptions(keyboardType = type)
    )

/**
 * The label text is always white, whatever button colour is chosen.
 */
@Composable
private fun Action(text: String, color: Color = AgriTheme.colors.primary, onClick: () -> Unit) =
    Button(onClick, colors = ButtonDefaults.buttonColors(color)) {
        Label(text, color = Color.White, weight = FontWeight.Bold)
    }
