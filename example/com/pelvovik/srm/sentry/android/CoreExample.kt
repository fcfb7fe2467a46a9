/*
 * Drives four of the core library's screens through Host in one Robolectric test, starting from
 * the main screen that startApp reaches. Each section opens a screen, either by startActivity on
 * the top activity or by a builder's startFrom, then calls settle so Host takes the new activity
 * onto its stack. Clicks settle by themselves but typing does not, so text set by type takes
 * effect only at the next click. Results come back through the builders' lambdas, which print
 * them.
 */
package com.pelvovik.srm.sentry.android

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import androidx.fragment.app.FragmentActivity
import com.pelvovik.core.android.activity.ChecklistEvidenceReplace
import com.pelvovik.core.android.activity.DistressActiveActivity
import com.pelvovik.core.android.activity.EditItemActivity
import com.pelvovik.core.android.activity.EditListActivity
import com.pelvovik.core.android.activity.PatrolDefinitionListActivity
import com.pelvovik.core.android.activity.PickMarkerPinActivity
import com.pelvovik.core.android.fragment.AudioRecorderFragment
import com.pelvovik.core.android.model.entity.PatrolDefinition
import com.pelvovik.core.android.model.entity.Point
import com.pelvovik.core.android.model.entity.TaskItem.Evidence
import com.pelvovik.core.android.model.extensions.displayMultiline
import com.pelvovik.core.android.service.PatrolManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Opens the core library's screens as an app built on it would, each with items of its own, acts
 * once on each as a user would, and prints what each screen shows and what it hands back.
 */
@RunWith(RobolectricTestRunner::class)
class CoreExample {
    @Test
    fun screens() {
        val host = startApp()

        // Patrol definitions: two of the caller's own are saved, listed, then searched for.
        listOf("Car park sweep", "Roof check").forEach {
            // blockingFirst waits for each save to finish, so both definitions exist before the
            // list screen loads.
            PatrolManager.getInstance().save(PatrolDefinition(definitionName = it)).blockingFirst()
        }
        host.top.startActivity(Intent(host.top, PatrolDefinitionListActivity::class.java))
        // startActivity on an activity only records the intent; settle is what builds the new
        // screen and pushes it.
        host.settle()
        host.type(R.id.searchEditText, "roof")
        host.click(R.id.searchButton)
        // Back finishes the list screen, and the click's settle pops it and brings the main screen
        // back.
        host.click(R.id.backButton)

        // Pins: two to start with, one added by a tap, saved, then back.
        PickMarkerPinActivity.Builder().apply {
            // Served by the ApiStub that startApp starts on port 8089.
            url = "http://localhost:8089/api/plan.png"
            title = "Gate pins"
            locations = listOf(Point(0.5, 0.5), Point(0.2, 0.8))
            onSuccess = { tasks -> println("-> pins: ${tasks.map { it.surfaceV to it.surfaceU }}") }
        }.startFrom(host.top)
        // startFrom went through startActivityForResult with BUILT_ACTIVITY, so when this screen
        // finishes Host hands its result back to the main screen.
        host.settle()
        val image = host.view<View>(R.id.imageView)
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            // A down and an up at the same point, 80% across and 25% down the image view in its
            // own coordinates, make one tap.
            image.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, image.width * 0.8f, image.height * 0.25f, 0))
        }
        host.click(R.id.saveButton)
        host.click(R.id.backButton)

        // Evidence: one text changed through ChecklistEvidenceReplace, then done.
        val evidence = EditListActivity.Builder<Evidence>()
        evidence.apply {
            title = "Gate evidence"
            list = listOf(Evidence(Evidence.Type.QRCODE, description = "Gate tag"), Evidence(Evidence.Type.CHECKBOX, description = "Door shut"))
            textOf = { it.displayMultiline(host.app) }
            onEdit = { activity, item ->
                EditItemActivity.forLongString(R.string.description_label, item.description).apply {
                    setOnSave(ChecklistEvidenceReplace(evidence, activity, item))
                }.startFrom(activity)
            }
            // list is read when Done is pressed, so it prints the list as edited, not as set
            // above.
            doneAction = { println("-> evidence: ${list.map { it.type to it.description }}") }
        }.startFrom(host.top)
        host.settle()
        // Position 1 is the second item, the checkbox evidence "Door shut"; its row click runs
        // onEdit.
        host.view<ListView>(R.id.listView).performItemClick(null, 1, 1)
        host.settle()
        host.type(R.id.editText, "Door shut and locked")
        // In EditItemActivity this button is Save: it finishes the editor and passes the typed
        // text to the save action.
        host.click(R.id.okButton)
        host.click(R.id.doneButton)

        // Recorder: hosted in DistressActiveActivity, records and stops; the host writes the
        // recording file, as the device would.
        host.top.startActivity(Intent(host.top, DistressActiveActivity::class.java))
        host.settle()
        val recorder = AudioRecorderFragment()
        (host.top as FragmentActivity).supportFragmentManager.beginTransaction().add(android.R.id.content, recorder).commitNow()
        host.click(R.id.startStopButton)
        File(host.top.filesDir, "audio.m4a").writeBytes(byteArrayOf(1, 2, 3))
        host.click(R.id.startStopButton)
        println("-> recording: ${recorder.getMediaItem()}")
    }
}
