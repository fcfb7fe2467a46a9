/*
 * Robolectric tests of the patrol definition screens and the marker pin picker. The list tests
 * read rows by building each adapter view, tap rows by position and rename through the edit
 * screen; the pin tests tap the plan image at fractions of its size and check what onSuccess
 * receives when the picker is left with back.
 */
package com.pelvovik.core.android

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.pelvovik.core.android.activity.PatrolDefinitionEditActivity
import com.pelvovik.core.android.activity.PatrolDefinitionFilterActivity
import com.pelvovik.core.android.activity.PatrolDefinitionListActivity
import com.pelvovik.core.android.activity.PickMarkerPinActivity
import com.pelvovik.core.android.fragment.PatrolDefinitionFragment
import com.pelvovik.core.android.model.entity.Point
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.srm.sentry.android.Host
import com.pelvovik.srm.sentry.android.signedIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PatrolTest {
    private lateinit var host: Host

    private fun rows(): List<String> {
        val list = host.view<ListView>(R.id.listView)
        // Position 0 is left out; with the top bar shown, definition titles start at position 1.
        return (1 until list.adapter.count).map { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.titleTextView).text.toString() }
    }

    private fun tapRow(row: Int) {
        host.view<ListView>(R.id.listView).performItemClick(null, row, row.toLong())
        host.settle()
    }

    private fun rename(name: String) {
        assertTrue(host.top is PatrolDefinitionEditActivity)
        host.type(R.id.editText, name)
        host.click(R.id.okButton)
    }

    private fun search(text: String) {
        host.type(R.id.searchEditText, text)
        host.click(R.id.searchButton)
    }

    @Test
    fun definitionsAreListedFilteredSearchedAndEdited() {
        host = signedIn()
        host.launch()
        host.top.startActivity(Intent(host.top, PatrolDefinitionListActivity::class.java))
        host.settle()
        assertEquals(listOf("New patrol definition", "Tower night round", "Depot fence"), rows())
        // Row subtitles give the checkpoint count and the site, joined by " | ".
        assertTrue(host.texts().containsAll(listOf("3 checkpoints | S1 - Harbour Tower", "2 checkpoints | S2 - North Depot")))
        host.click(R.id.filterButtonLayout)
        assertTrue(host.top is PatrolDefinitionFilterActivity)
        // Choosing the second type narrows the list to one definition and shows one active filter.
        host.view<LinearLayout>(R.id.typeLayout).getChildAt(1).performClick()
        host.click(R.id.updateButton)
        assertEquals(listOf("New patrol definition", "Depot fence"), rows())
        assertEquals("1", host.view<TextView>(R.id.numberFilterTextView).text)
        search("tower")
        // Search applies on top of the type filter, so the definition matching the text is already
        // filtered out.
        assertEquals(listOf("New patrol definition"), rows())
        // Clearing the search restores the type-filtered list.
        search("")
        // Position 2 is the one definition left by the type filter, renamed below.
        tapRow(2)
        rename("Depot fence, east")
        assertEquals(listOf("New patrol definition", "Depot fence, east"), rows())
        // Position 1 is the new-definition row; saving it adds a definition rather than renaming
        // one.
        tapRow(1)
        rename("Depot gate")
        host.click(R.id.filterButtonLayout)
        host.click(R.id.resetButton)
        host.click(R.id.updateButton)
        // Resetting the filter shows all four, with the added definition last.
        assertEquals(listOf("New patrol definition", "Tower night round", "Depot fence, east", "Depot gate"), rows())
        host.click(R.id.backButton)
        // Back closes the list screen.
        assertTrue(host.top !is PatrolDefinitionListActivity)
    }

    private fun tap(x: Float, y: Float) {
        val image = host.view<View>(R.id.imageView)
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            // Coordinates are fractions of the image's laid-out size, turned into pixels here.
            image.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), it, x * image.width, y * image.height, 0))
        }
    }

    @Test
    fun withoutTheFilterBarTheFirstRowOpensToo() {
        host = signedIn()
        host.launch()
        // With the top bar hidden, list position 0 opens the editor as well.
        val fragment = PatrolDefinitionFragment().apply { visibleTop = false }
        (host.top as FragmentActivity).supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        fragment.requireView().findViewById<ListView>(R.id.listView).performItemClick(null, 0, 0)
        host.settle()
        assertTrue(host.top is PatrolDefinitionEditActivity)
    }

    @Test
    fun pinsArePlacedSavedAndReportedOnBack() {
        host = signedIn()
        host.launch()
        var reported: List<TaskItem>? = null
        fun start(imageUrl: String?) {
            PickMarkerPinActivity.Builder().apply {
                url = imageUrl
                title = "Gate"
                locations = listOf(Point(0.5, 0.5))
                // onSuccess receives the pins as TaskItems when back is pressed.
                onSuccess = { reported = it }
            }.startFrom(host.top)
            host.settle()
        }
        start("http://localhost:8089/api/plan.png")
        assertTrue(host.texts().contains("Gate"))
        // The one starting location shows as one pin.
        assertEquals(1, host.view<FrameLayout>(R.id.pinLayout).childCount)
        tap(0.25f, 0.75f)
        assertEquals(2, host.view<FrameLayout>(R.id.pinLayout).childCount)
        // Save keeps the pins so far; the tap after it is not saved.
        host.click(R.id.saveButton)
        tap(0.1f, 0.1f)
        host.click(R.id.backButton)
        // Only saved pins are reported: the starting one and the tap, whose x becomes surfaceV and
        // y surfaceU.
        assertEquals(listOf(0.5 to 0.5, 0.25 to 0.75), reported!!.map { it.surfaceV!! to it.surfaceU!! })
        start("http://localhost:8089/api/plan.png")
        host.click(R.id.backButton)
        // Back with nothing saved reports an empty list; the starting pin is not included.
        assertEquals(emptyList<TaskItem>(), reported)
        reported = null
        start(null)
        host.click(R.id.backButton)
        // Without a url, back reports nothing and reported stays null.
        assertNull(reported)
    }

    @Test
    fun startingPinsShowAtTheirPoints() {
        host = signedIn()
        host.launch()
        val points = listOf(Point(0.5, 0.5), Point(0.2, 0.8))
        PickMarkerPinActivity.Builder().apply {
            url = "http://localhost:8089/api/plan.png"
            locations = points
        }.startFrom(host.top)
        host.settle()
        val image = host.view<View>(R.id.imageView)
        val pins = host.view<FrameLayout>(R.id.pinLayout)
        // Pins are shifted left and up by half their size so each is centred on its point.
        val half = host.app.resources.getDimensionPixelSize(R.dimen.pin_size) / 2
        // Guards the comparison below against an image not yet laid out.
        assertTrue(image.width > 0)
        assertEquals(points.map { (it.longitude!! * image.width).toFloat() - half to (it.latitude!! * image.height).toFloat() - half },
            (0 until pins.childCount).map { pins.getChildAt(it).run { translationX to translationY } })
    }
}
