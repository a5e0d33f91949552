package com.example.agriflow

import android.content.Context
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build

/**
 * Holds at most one ringtone for the whole process, so a new alert never starts a second sound
 * over a playing one.
 */
object SoundManager {
    private var ringtone: Ringtone? = null

    fun playSound(context: Context) {
        try {
            // 1. Check if it's already playing to prevent double-voice
            if (ringtone?.isPlaying == true) return

            // 2. Setup the sound (Alarm, falling back to the ringtone)
            val alarmUri: Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)

            // getRingtone can return null, in which case the later ?. calls do nothing and no
            // sound plays.
            ringtone = RingtoneManager.getRingtone(context, alarmUri)

            // 3. Looping is only available on Android 9+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ringtone?.isLooping = true
            }

            // 4. Tell the OS this is an ALARM
            val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            // Attributes are set before play() so playback uses alarm usage.
            ringtone?.audioAttributes = attributes

            ringtone?.play()
        } catch (e: Exception) {
            // Failures are only logged, so the caller is never told that no sound played.
            e.printStackTrace()
        }
    }

    /**
     * Does nothing when no ringtone is held.
     */
    fun stopSound() {
        try {
            ringtone?.stop()
            // Set to null so the next alert is "fresh"
            ringtone = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
