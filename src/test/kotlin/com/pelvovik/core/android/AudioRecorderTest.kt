/*
 * Robolectric tests of the audio recorder fragment hosted in an activity: recording, playback,
 * deletion, permission refusal and loading a held media item. Each test calls open() to sign in,
 * show the activity, attach the fragment, count mediaItemChanged events and register a one-second
 * media source with ShadowMediaPlayer. Button state is read back from the drawable resource each
 * ImageButton was created from.
 */
package com.pelvovik.core.android

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.widget.ImageButton
import androidx.fragment.app.FragmentActivity
import com.pelvovik.core.android.activity.DialogActivity
import com.pelvovik.core.android.activity.DistressActiveActivity
import com.pelvovik.core.android.fragment.AudioRecorderFragment
import com.pelvovik.core.android.model.entity.Event.Details.MediaItem
import com.pelvovik.srm.sentry.android.Host
import com.pelvovik.srm.sentry.android.signedIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.URLEncoder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AudioRecorderTest {
    private lateinit var host: Host
    private val fragment = AudioRecorderFragment()
    /**
     * The recorder's output file; a getter because host is set only in open().
     */
    private val file get() = File(host.top.filesDir, "audio.m4a")
    private var changes = 0

    /**
     * The caller: an activity holding the recorder.
     */
    private fun open() {
        host = signedIn()
        host.launch()
        host.top.startActivity(Intent(host.top, DistressActiveActivity::class.java))
        host.settle()
        (host.top as FragmentActivity).supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        fragment.mediaItemChanged.subscribe { changes++ }
        // ShadowMediaPlayer plays only sources it has info for; this one lasts 1000 ms and
        // prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(1000, 0))
    }

    private fun icon(id: Int) = shadowOf(host.view<ImageButton>(id).drawable).createdFromResId

    @Test
    fun recordsThenPlaysPausesAndDeletesAfterConfirming() {
        open()
        host.click(R.id.startStopButton)
        assertEquals(R.drawable.icon_stop_record, icon(R.id.startStopButton))
        // The test writes the file's bytes itself; stopping then reads them, and the item's data
        // is their base64.
        file.writeBytes(byteArrayOf(1, 2, 3))
        host.click(R.id.startStopButton)
        assertEquals("AQID", fragment.getMediaItem()!!.base64)
        // Finishing one recording fires exactly one change event.
        assertEquals(1, changes)
        host.click(R.id.startStopButton)
        assertEquals(R.drawable.icon_pause, icon(R.id.startStopButton))
        host.click(R.id.startStopButton)
        assertEquals(R.drawable.icon_play, icon(R.id.startStopButton))
        host.click(R.id.startStopButton)
        // Two seconds outlasts the 1000 ms clip, so playback completes and the button returns to
        // play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(R.drawable.icon_play, icon(R.id.startStopButton))
        assertEquals(R.drawable.ic_icon_delete_media_clear, icon(R.id.deleteButton))
        host.click(R.id.deleteButton)
        // Deleting opens a confirmation dialog first; the item clears only on its positive button.
        assertTrue(host.top is DialogActivity)
        host.click(R.id.positiveButton)
        assertNull(fragment.getMediaItem())
        assertEquals(2, changes)
        assertEquals(R.drawable.icon_record, icon(R.id.startStopButton))
    }

    @Test
    fun leavingWhileRecordingStopsTheTicks() {
        open()
        host.click(R.id.startStopButton)
        (host.top as FragmentActivity).supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        // The test passes if advancing the clock after the fragment is removed raises nothing from
        // the recording's timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun aRefusedMicrophoneSaysSo() {
        open()
        // The microphone permission is not held (Robolectric holds all that the manifest asks for).
        shadowOf(host.app.packageManager).getInternalMutablePackageInfo(host.app.packageName).run {
            // Clearing the manifest entry makes the microphone permission read as not held.
            requestedPermissions[requestedPermissions.indexOf(Manifest.permission.RECORD_AUDIO)] = null
        }
        host.grantPermissions = false
        host.click(R.id.startStopButton)
        assertEquals(R.drawable.icon_record, icon(R.id.startStopButton))
        assertTrue(host.texts().contains(host.app.getString(R.string.snack_recording_permission_denied)))
    }

    @Test
    fun itemsAreCheckedAndHeldMediaPlaysFromItsData() {
        open()
        // An item of a non-audio type is refused with an exception.
        assertThrows(Exception::class.java) { fragment.setMediaItem(MediaItem(MediaItem.Type.IMAGE, "AQID")) }
        // An audio item with neither data nor url is held as no item.
        fragment.setMediaItem(MediaItem(MediaItem.Type.AUDIO))
        assertNull(fragment.getMediaItem())
        fragment.setMediaItem(MediaItem(MediaItem.Type.AUDIO, url = "http://localhost:8089/api/media/none.m4a"))
        host.idle()
        // Loading this url fails, and the playback error text is shown.
        assertTrue(host.texts().contains(host.app.getString(R.string.error_could_not_play_back)))
        val url = "http://localhost:8089/api/media/a1.m4a"
        // The cached copy lives in cacheDir/media under the URL-encoded url; with it present, the
        // item loads from those bytes.
        File(host.app.cacheDir, "media").apply { mkdirs() }.resolve(URLEncoder.encode(url, "UTF-8")).writeBytes(byteArrayOf(4, 5))
        fragment.setReadOnly(true)
        fragment.setMediaItem(MediaItem(MediaItem.Type.AUDIO, url = url))
        // Loading turns the url item into a data item holding the bytes in base64, and copies them
        // into the recorder's file.
        assertEquals(MediaItem(MediaItem.Type.AUDIO, Base64.encodeToString(byteArrayOf(4, 5), Base64.NO_WRAP)), fragment.getMediaItem())
        assertEquals(listOf<Byte>(4, 5), file.readBytes().toList())
        // Read-only mode hides the delete button.
        assertFalse(host.view<ImageButton>(R.id.deleteButton).isShown)
        host.click(R.id.startStopButton)
        assertEquals(R.drawable.icon_pause, icon(R.id.startStopButton))
    }
}
