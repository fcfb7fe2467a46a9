/*
 * Records a short microphone clip, plays back a clip handed in from outside, and deletes the
 * current clip, all through one start/stop button and one delete button. Which action the
 * start/stop button takes depends on whether mediaItem is set. State is spread over mediaItem,
 * mediaRecorder, mediaPlayer, mediaIsPaused and playDuration, and updateInterface derives the
 * icons, time label and seek bar from them, rescheduling itself while recording or playing.
 * Recordings and incoming base64 clips share one file in the app's files directory, and a finished
 * recording is read back into a base64 item and announced on mediaItemChanged. Url-only items are
 * played from the url directly, and releaseMedia frees the player and recorder, also on destroy.
 */
package com.pelvovik.core.android.fragment

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.DialogActivity
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.service.MediaManager
import com.pelvovik.core.android.util.after
import com.pelvovik.core.android.util.base64ToByteArray
import com.pelvovik.core.android.util.encodeAudioToBase64String
import com.pelvovik.core.android.util.visibleOrGone
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.io.IOException
import java.util.Date

class AudioRecorderFragment : SRBaseFragment() {

    private val mediaManager = MediaManager.getInstance()

    /**
     * The current clip: while null the start/stop button records, otherwise it plays back.
     */
    private var mediaItem: Event.Details.MediaItem? = null

    // Used when recording
    private var mediaRecorder: MediaRecorder? = null
    private var playDuration: Long? = null // Null while recording or without media
    /**
     * Wall-clock start of the current recording in milliseconds, which timeElapsed subtracts from
     * now.
     */
    private var timeStarted = Date().time

    // Used when playing back
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Lets updateInterface tell a paused player from a stopped one, since isPlaying is false for
     * both.
     */
    private var mediaIsPaused = false
    /**
     * Only hides the delete button when a clip exists; recording and playback still work.
     */
    private var readOnly = false

    /**
     * Emits after a recording is stopped and after a deletion, but not from setMediaItem.
     */
    val mediaItemChanged = PublishSubject.create<Unit>()

    /**
     * Every recording and every written base64 clip goes to this same file, so each overwrites the
     * last.
     */
    private val filename = "audio.m4a"
    /**
     * Milliseconds. Caps the recorder, sets the countdown, and sets the seek bar maximum whenever
     * playDuration is null.
     */
    private var timeMaximum: Long = 20000

    // ACTIVITY

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
            inflater.inflate(R.layout.fragment_audio_recorder, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no clip the button toggles recording, with a clip it toggles between pause and
        // play.
        requireView().findViewById<ImageButton>(R.id.startStopButton).setOnClickListener {
            if (mediaItem == null) {
                if (mediaRecorder == null) {
                    startRecording()
                } else {
                    stopRecording()
                }
            } else {
                if (mediaPlayer?.isPlaying == true) {
                    pausePlaying()
                } else {
                    startPlaying()
                }
            }
        }

        requireView().findViewById<ImageButton>(R.id.deleteButton).setOnClickListener {
            deleteRecording()
        }

        updateInterface()
    }

    fun setMediaItem(item: Event.Details.MediaItem) {
        if (item.mediaType != Event.Details.MediaItem.Type.AUDIO) throw Exception("Not audio.")

        // An item with neither data nor url is ignored and leaves the previous clip in place.
        if (item.base64 == null && item.url == null) return

        mediaItem = item

        // Play back from the cached data instead of the URL when available
        val cachedBase64 = item.url?.let { mediaManager.getBase64ForUrl(it) }
        if (cachedBase64 != null) {
            // The copy drops the url, so the next steps write the cached data to the file and
            // prepare the player from that file.
            mediaItem = item.copy(url = null, base64 = cachedBase64)
        }

        // Must precede preparePlayer, which reads the file for items without a url.
        mediaItemToFile()
        preparePlayer()
        updateInterface()
    }

    fun getMediaItem() = mediaItem

    fun setReadOnly(how: Boolean) {
        readOnly = how
    }

    fun setMaxDuration(maxDuration: Long) {
        timeMaximum = maxDuration
        updateInterface()
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseMedia()
    }

    /**
     * Polling calls pass false and only refresh the label and progress, leaving icons and the seek
     * bar maximum alone.
     */
    private fun updateInterface(afterButton: Boolean = true) {
        val isRecording = mediaRecorder != null
        val isPlaying = mediaPlayer?.isPlaying == true
        // A paused player gives isPlaying false and mediaIsPaused true, so it counts as playing
        // and paused, shows the play icon and keeps its position on the label.
        val shouldBePlaying = mediaPlayer != null && (isPlaying || mediaIsPaused)
        val shouldBePaused = shouldBePlaying && !isPlaying
        val shouldBeStopped = !isRecording && !shouldBePlaying

        if (afterButton) {
            val hasMediaItem = mediaItem != null
            requireView().findViewById<ImageButton>(R.id.startStopButton).setImageResource(
                    (if (hasMediaItem) R.drawable.icon_play else R.drawable.icon_record).let {
                        if (isRecording) R.drawable.icon_stop_record else it
                    }.let {
                        if (isPlaying) R.drawable.icon_pause else it
                    }.let {
                        if (shouldBePaused) R.drawable.icon_play else it
                    }
            )
            requireView().findViewById<ImageButton>(R.id.deleteButton).setImageResource(
                    if (hasMediaItem) R.drawable.ic_icon_delete_media_clear else R.drawable.icon_microphone
            )
            requireView().findViewById<ImageButton>(R.id.deleteButton).visibleOrGone(
                    !(hasMediaItem && readOnly)
            )
            requireView().findViewById<SeekBar>(R.id.seekBar).max = (playDuration ?: timeMaximum).toInt()
        }

        if (shouldBeStopped) {
            requireView().findViewById<TextView>(R.id.textView).text =
                    millisToString(playDuration ?: timeMaximum)
            requireView().findViewById<SeekBar>(R.id.seekBar).progress = 0
        }

        if (isRecording) {
            val timeRecording = timeElapsed()
            requireView().findViewById<TextView>(R.id.textView).text =
                    millisToString(timeMaximum - timeRecording)
            requireView().findViewById<SeekBar>(R.id.seekBar).progress =
                    timeRecording.toInt()
            // Catches overruns of the time limit at each poll, so recording stops within about 100
            // ms of the limit.
            if (timeRecording > timeMaximum) {
                stopRecording()
            }
        }

        if (shouldBePlaying) {
            val currentPosition = mediaPlayer?.currentPosition ?: 0
            requireView().findViewById<TextView>(R.id.textView).text =
                    millisToString(currentPosition.toLong())
            requireView().findViewById<SeekBar>(R.id.seekBar).progress =
                    currentPosition
        }

        if (isRecording || isPlaying) {
            // Polls every 100 ms while recording or playing; polling stops once neither holds or
            // the view is gone.
            activity?.let { after(it, 100) { if (view != null) updateInterface(false) } }
        }
    }

    /**
     * Shows minutes and whole seconds, for example 20000 gives "0:20", 5400 gives "0:05" and
     * 65000 gives "1:05".
     */
    private fun millisToString(millis: Long): String {
        val seconds = millis / 1000 % 60
        return "${millis / 60000}:${if (seconds < 10) "0" else ""}$seconds"
    }

    // UTIL

    private fun file() = File(activity?.filesDir, filename)
    private fun filePath() = file().absolutePath
    private fun timeElapsed() = Date().time - timeStarted

    private fun mediaItemToFile() {
        mediaItem?.base64?.let {
            // Decodes the base64 data into the shared file, replacing whatever was recorded
            // before.
            file().writeBytes(base64ToByteArray(it))
        }
    }

    private fun mediaItemFromFile() {
        // The new item carries only base64 data, so later playback goes through the file rather
        // than a url.
        mediaItem = Event.Details.MediaItem(
                mediaType = Event.Details.MediaItem.Type.AUDIO,
                base64 = file().readBytes().encodeAudioToBase64String()
        )
        mediaItemChanged.onNext(Unit)
    }

    // PLAYBACK

    private fun preparePlayer() {
        if (mediaItem?.url != null) {
            // MediaPlayer.create prepares synchronously, so duration is available right away; it
            // gives null when the url can't be played.
            mediaPlayer = MediaPlayer.create(context, Uri.parse(mediaItem!!.url!!))?.apply {
                setOnCompletionListener { stopPlaying() }
                playDuration = duration.toLong()
            }
            if (mediaPlayer == null) showSnackBar(getString(R.string.error_could_not_play_back))
            return
        }

        // File path: the player is released on failure so it does not leak; on success
        // playDuration comes from the prepared player.
        val player = MediaPlayer()
        try {
            player.setDataSource(filePath())
            player.setOnCompletionListener { stopPlaying() }
            player.prepare()
            playDuration = player.duration.toLong()
            mediaPlayer = player
        } catch (e: IOException) {
            player.release()
            mediaPlayer = null
            showSnackBar(getString(R.string.error_could_not_play_back))
        }
    }

    private fun startPlaying() {
        // stopPlaying releases and clears the player when a clip ends, so the next play rebuilds
        // it here from mediaItem.
        if (mediaPlayer == null) {
            preparePlayer()
        }

        try {
            mediaPlayer?.start()
        } catch (e: IllegalStateException) {}

        updateInterface()
    }

    private fun pausePlaying() {
        try {
            mediaPlayer?.pause()
        } catch (e: IllegalStateException) {}

        // Set even if pause threw, so the interface then shows the paused state.
        mediaIsPaused = true
        updateInterface()
    }

    private fun stopPlaying() {
        try {
            mediaPlayer?.apply {
                stop()
                release()
            }
        } catch (e: IllegalStateException) {}

        // A released player cannot be reused, so it is cleared for preparePlayer to rebuild.
        mediaPlayer = null
        updateInterface()
    }

    // RECORDING

    private fun startRecording() {
        // The permission callback calls startRecording again once access is granted.
        if (!hasPermission()) {
            requestPermission()
            return
        }

        try {
            mediaRecorder = MediaRecorder().apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setMaxDuration(timeMaximum.toInt())
                setOutputFile(filePath())
                prepare()
                start()
            }
            // Cleared only after the recorder starts, so a failed start keeps the previous clip.
            mediaItem = null
            timeStarted = Date().time
            playDuration = null
        } catch (e: IOException) {
            mediaRecorder = null
            showSnackBar(getString(R.string.error_recording_error))
        }

        updateInterface()
    }

    private fun stopRecording() {
        try {
            mediaRecorder?.apply {
                stop()
                release()
            }
        } catch (e: Exception) {
            // Frees the recorder even when stop threw, for example when nothing was captured yet.
            mediaRecorder?.release()
            showSnackBar(getString(R.string.error_recording_error))
        }

        // The file is read back even after a failed stop.
        mediaItemFromFile()
        // Wall-clock length, for example 12300 ms after stopping at 12.3 s. It serves as the seek
        // bar maximum until a player is prepared and resets it from the file.
        playDuration = timeElapsed()
        mediaRecorder = null
        updateInterface()
    }

    private fun deleteRecording() {
        // Asks for confirmation through DialogActivity and only deletes inside its callback.
        if (mediaItem == null) return
        DialogActivity.forConfirmingAction {
            reallyDeleteRecording()
        }.startFrom(this)
    }

    private fun reallyDeleteRecording() {
        try {
            mediaPlayer?.apply {
                stop()
                release()
            }
        } catch (e: IllegalStateException) {}

        mediaPlayer = null
        playDuration = null
        mediaItem = null
        // The shared file is left on disk, but with mediaItem null the next button press records
        // over it.
        mediaItemChanged.onNext(Unit)
        updateInterface()
    }

    // PERMISSIONS

    private fun hasPermission(): Boolean {
        // Throws once the fragment is detached, including when called from the permission
        // callback.
        val context = activity ?: throw Exception("Audio fragment has no context.")
        val packageManager = context.packageManager ?: throw Exception("No package manager.")
        return packageManager.checkPermission(
                Manifest.permission.RECORD_AUDIO, context.packageName
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission() {
        permissionLauncher.launch(
                arrayOf(Manifest.permission.RECORD_AUDIO)
        )
    }

    /**
     * Registered in a property initializer, so the launcher exists before the fragment is created,
     * as registerForActivityResult requires.
     */
    private val permissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
    ) {
        if (hasPermission()) {
            startRecording()
        } else {
            showSnackBar(getString(R.string.snack_recording_permission_denied))
        }
    }

    // PUBLIC

    fun releaseMedia() {
        // Called from onDestroy and open to the host, so it can end playback or recording early.
        mediaPlayer?.apply {
            stop()
            release()
        }
        mediaPlayer = null

        mediaRecorder?.apply {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, and
            // that is swallowed here so release still runs.
            try { stop() } catch (e: RuntimeException) {}
            release()
        }
        mediaRecorder = null
    }
}
