package com.example.agriflow

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * A tall window keeps the long dashboard column, sliders included, laid out on screen for clicks
 * and typing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var gatt: BluetoothGatt
    private val telemetry = BluetoothGattCharacteristic(TELEMETRY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)

    private fun start() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Every test must call start or register first, or the lateinit scenario throws here.
     */
    @After
    fun close() = scenario.close()

    /**
     * A fresh launch on the same application, so only persisted state survives.
     */
    private fun restart() {
        scenario.close()
        start()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Cleared first because text input appends to what the field holds.
     */
    private fun type(field: String, text: String) = compose.onNodeWithText(field).run {
        performTextClearance()
        performTextInput(text)
    }

    private fun shown(text: String) = compose.onNodeWithText(text).assertExists()

    /**
     * A name of 4 or more letters and a 10-digit mobile, so registration is accepted.
     */
    private fun register() {
        start()
        type("Name", "Ravi Kumar")
        type("Mobile number", "9876543210")
        click("REGISTER")
    }

    // The shadow controller: advertises the service, is connected through the app's CONNECT action
    private fun connectController() {
        // The pair connect asks for from API 31.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        // A 128-bit UUID goes on air least significant byte first.
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(SERVICE_UUID.leastSignificantBits).putLong(SERVICE_UUID.mostSignificantBits).array()
        // One advertising structure: length 17 is the type byte plus 16 UUID bytes; type 7 is the
        // complete list of 128-bit service UUIDs, which the scan filter matches.
        val advert = ScanRecord.parseFromBytes(byteArrayOf(17, 7) + uuid)
        Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, advert, -50, 0))
        click("CONNECT")
        // Exactly one connection, because the scan stops after its first result.
        gatt = Shadow.extract<ShadowBluetoothDevice>(device).bluetoothGatts.single()
        val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(
            UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
        // Without the descriptor, onServicesDiscovered returns before writing the subscription.
        telemetry.addDescriptor(BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(telemetry)
        // Service and notification are set up before connecting, since the connection change
        // starts discovery at once.
        shadowGatt().addDiscoverableService(service)
        shadowGatt().allowCharacteristicNotification(telemetry)
        Shadow.extract<ShadowBluetoothDevice>(device).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED)
        compose.waitForIdle()
    }

    private fun shadowGatt() = Shadow.extract<ShadowBluetoothGatt>(gatt)

    /**
     * 12 little-endian bytes: float volts, float flow, int status. A smaller size truncates, e.g.
     * 11 cuts the last status byte.
     */
    private fun notify(volts: Float, flow: Float, status: Int, size: Int = 12) {
        val bytes = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putFloat(volts).putFloat(flow).putInt(status).array()
        compose.runOnIdle { shadowGatt().gattCallback.onCharacteristicChanged(gatt, telemetry, bytes.copyOf(size)) }
    }

    /**
     * The last write of any kind, descriptor or characteristic.
     */
    private fun written() = shadowGatt().latestWrittenBytes

    /**
     * 9 bytes: a zero header byte, two shorts, then the float flow.
     */
    private fun setupPacket(delay: Int, minutes: Int, flow: Float) = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN)
        .put(0).putShort(delay.toShort()).putShort(minutes.toShort()).putFloat(flow).array()

    private fun batch(plants: String, fertilizer: String, minutes: String, size: String) {
        type("Total plants", plants)
        type("Total fertilizer", fertilizer)
        type("Duration (min)", minutes)
        type("Batch size", size)
    }

    private fun alarms() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    @Test
    fun firstStartShowsTheRegistrationForm() {
        start()
        shown("Name")
        shown("Mobile number")
        shown("REGISTER")
    }

    @Test
    fun registrationRefusesANineDigitMobileThenAcceptsAndIsKept() {
        start()
        type("Name", "Ravi Kumar")
        type("Mobile number", "987654321")
        click("REGISTER")
        shown("Enter a name of 4 or more letters and a 10-digit mobile number")
        type("Mobile number", "9876543210")
        click("REGISTER")
        shown("START AUTO")
        restart()
        shown("Hello, Ravi Kumar")
    }

    @Test
    fun bottomNavReachesTheSettingsPage() {
        register()
        click("Settings")
        shown("Controller settings")
    }

    @Test
    fun themeChoiceIsKeptAcrossARestart() {
        register()
        click("LIGHT THEME")
        shown("DARK THEME")
        restart()
        shown("DARK THEME")
    }

    @Test
    fun telemetryIsShownOnTheDashboard() {
        register()
        connectController()
        // The subscription is written during connection, before any command.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, written())
        notify(12.5f, 2.25f, 1)
        shown("Controller: Connected")
        shown("Battery 12.50 V   Flow 2.25 L/min")
        shown("Status: RUNNING")
        // a packet shorter than 12 bytes is dropped
        notify(11f, 1f, 2, size = 11)
        shown("Battery 12.50 V   Flow 2.25 L/min")
    }

    @Test
    fun validStartWritesTheSetupPacketAndStartsTheCountdown() {
        register()
        connectController()
        batch("100", "50", "25", "10")
        click("START AUTO")
        // phase 1.4 * ln 25 / ln 5 = 2.8 min, flow time 25 - 5.6 = 19.4 min, volume 50 / 100 * 10 = 5 L
        assertArrayEquals(setupPacket(3, 19, (5 / 19.4).toFloat()), written())
        shown("Target volume 5.0 L")
        shown("Time left 24:59")
        assertEquals(1, alarms().scheduledAlarms.size)
        // blank fertilizer is none: no volume and no flow
        type("Total fertilizer", "")
        click("START AUTO")
        // Phase time and flow time do not depend on the fertilizer.
        assertArrayEquals(setupPacket(3, 19, 0f), written())
        shown("Target volume 0.0 L")
    }

    @Test
    fun refusedStartsWriteNothingAndSaySo() {
        register()
        connectController()
        // A blank duration is refused, as are 5 plants below a batch size of 10.
        batch("100", "50", "", "10")
        click("START AUTO")
        shown(NOTHING_STARTED)
        batch("5", "50", "25", "10")
        click("START AUTO")
        // the notification subscription stays the last thing written
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, written())
        shown("Time left 00:00")
    }

    @Test
    fun pauseResumeAndStopSendTheirCommandsAndDriveTheAlarm() {
        register()
        connectController()
        batch("100", "50", "25", "10")
        click("START AUTO")
        click("PAUSE")
        assertArrayEquals(byteArrayOf(0xC0.toByte(), CMD_PAUSE.toByte()), written())
        assertEquals(0, alarms().scheduledAlarms.size)
        // RESUME is offered only once telemetry reports PAUSED.
        notify(12f, 0f, STATUS_PAUSED)
        click("RESUME")
        assertArrayEquals(byteArrayOf(0xC0.toByte(), CMD_RESUME.toByte()), written())
        // the host's alarm tone: a media source that it can play, at a volume above zero
        val tone = DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
        ShadowMediaPlayer.addMediaInfo(tone, ShadowMediaPlayer.MediaInfo(1000, 0))
        (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0)
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        // Firing the alarm reaches AlarmReceiver, which plays the tone.
        alarms().fireAlarm(alarms().scheduledAlarms.single())
        compose.waitForIdle()
        assertTrue(players.any { it.isPlaying })
        click("STOP")
        assertArrayEquals(byteArrayOf(0xC0.toByte(), CMD_STOP.toByte()), written())
        assertEquals(0, alarms().scheduledAlarms.size)
        assertFalse(players.any { it.isPlaying })
        shown("Time left 00:00")
    }

    @Test
    fun customPhaseTimeIsUsedOnlyBelowHalfTheDuration() {
        register()
        connectController()
        batch("100", "50", "25", "10")
        click("Settings")
        type(CUSTOM_PHASE, "2")
        click("Dashboard")
        click("START AUTO")
        // A custom phase of 2 leaves 25 - 2 × 2 = 21 minutes of flow, so the flow is 5 / 21.
        assertArrayEquals(setupPacket(2, 21, (5 / 21.0).toFloat()), written())
        // 12 is not below 25 / 2, taken in whole minutes: the formula's phase time is used
        click("Settings")
        type(CUSTOM_PHASE, "12")
        click("Dashboard")
        click("START AUTO")
        assertArrayEquals(setupPacket(3, 19, (5 / 19.4).toFloat()), written())
    }

    @Test
    fun savedSlotIsListedAndStartsTheBatch() {
        register()
        connectController()
        batch("100", "50", "25", "10")
        click("Batches")
        type("Slot number (1-21)", "22")
        click("SAVE CURRENT BATCH")
        // Slot 22 is outside 1 to 21, so it is never listed.
        compose.onNodeWithText("Slot 22:", substring = true).assertDoesNotExist()
        type("Slot number (1-21)", "4")
        click("SAVE CURRENT BATCH")
        shown("Slot 4: 25m, 5.0L")
        click("Dashboard")
        // Blanking the fields shows that starting the slot restores them, as "100" below confirms.
        batch("", "", "", "")
        click("Batches")
        click("START")
        click("Dashboard")
        shown("100")
        assertArrayEquals(setupPacket(3, 19, (5 / 19.4).toFloat()), written())
        shown("Time left 24:59")
    }

    @Test
    fun settingsAreSentAsTheConfigPacketAndKeptAcrossARestart() {
        register()
        connectController()
        click("Settings")
        type("Kp", "2.5")
        type("Ki", "0.1")
        type("Kd", "0.05")
        type("Flow calibration", "41")
        click("SEND")
        // 17 bytes: header 0x40, then Kp, Ki, Kd and calibration as little-endian floats.
        val packet = ByteBuffer.allocate(17).order(ByteOrder.LITTLE_ENDIAN)
            .put(0x40).putFloat(2.5f).putFloat(0.1f).putFloat(0.05f).putFloat(41f).array()
        assertArrayEquals(packet, written())
        restart()
        click("Settings")
        shown("2.5")
        shown("41")
    }

    @Test
    fun resetRestoresTheDefaultsAndClearsTheSlots() {
        register()
        batch("100", "50", "25", "10")
        click("Batches")
        type("Slot number (1-21)", "1")
        click("SAVE CURRENT BATCH")
        shown("Slot 1: 25m, 5.0L")
        click("Settings")
        type("Kp", "2.5")
        click("SEND")
        click("RESET TO DEFAULTS")
        shown("1.2")
        shown("7.5")
        click("Batches")
        compose.onNodeWithText("Slot 1:", substring = true).assertDoesNotExist()
        restart()
        click("Settings")
        shown("1.2")
    }

    @Test
    fun manualStartWritesTheSliderFlow() {
        register()
        connectController()
        val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        // Flow 4 L/min and 10 minutes, both slider stops.
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(4f) }
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(10f) }
        click("START MANUAL")
        assertArrayEquals(setupPacket(0, 10, 4f), written())
        shown("Time left 09:59")
        click("STOP MANUAL")
        assertArrayEquals(byteArrayOf(0xC0.toByte(), CMD_STOP.toByte()), written())
    }

    private companion object {
        const val CUSTOM_PHASE = "Custom phase time (min, blank for the formula)"
    }
}
