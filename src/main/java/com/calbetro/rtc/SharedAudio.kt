package com.calbetro.rtc

import android.content.Context
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch
import io.livekit.android.audio.AudioHandler

/**
 * The one audio handler shared by every engine: a twilio [AudioSwitch] that runs while any
 * engine's room has audio started. Its device list and selection go to every engine listening.
 * Used on the main thread.
 */
internal object SharedAudio {

    /** The scenario of the engines with audio started, or null while none has. */
    @Volatile
    var activeScenario: AppAudioScenario? = null
        private set

    /** Speaker (true) or earpiece (false) as asked by the app; null leaves the switch's choice. */
    @Volatile
    var preferSpeaker: Boolean? = null

    private var switch: AudioSwitch? = null
    private val started = LinkedHashSet<AppEngine>()
    private val listeners = LinkedHashMap<AppEngine, (List<AudioDevice>, AudioDevice?) -> Unit>()

    fun switcher(context: Context): AudioSwitch =
        switch ?: AudioSwitch(context.applicationContext).also { switch = it }

    /** The audio handler of [engine]'s room: starting it joins the shared audio, stopping leaves. */
    fun handlerFor(context: Context, engine: AppEngine, scenario: AppAudioScenario): AudioHandler =
        object : AudioHandler {
            override fun start() {
                started.add(engine)
                // The first engine in fixes the scenario and starts the switch.
                if (activeScenario != null) return
                activeScenario = scenario
                val s = switcher(context)
                s.start { devices, selected -> listeners.values.toList().forEach { it(devices, selected) } }
                reapply(context)
                s.activate()
            }

            override fun stop() {
                started.remove(engine)
                // The last engine out releases the audio.
                if (started.isNotEmpty() || activeScenario == null) return
                activeScenario = null
                switch?.deactivate()
                switch?.stop()
            }
        }

    fun listen(engine: AppEngine, listener: (List<AudioDevice>, AudioDevice?) -> Unit) {
        listeners[engine] = listener
    }

    fun unlisten(engine: AppEngine) {
        listeners.remove(engine)
    }

    /** Selects the speaker or the earpiece as [preferSpeaker] asks, when that device is present. */
    fun reapply(context: Context) {
        val speaker = preferSpeaker ?: return
        val s = switcher(context)
        val device = s.availableAudioDevices.firstOrNull {
            if (speaker) it is AudioDevice.Speakerphone else it is AudioDevice.Earpiece
        } ?: return
        s.selectDevice(device)
    }
}
