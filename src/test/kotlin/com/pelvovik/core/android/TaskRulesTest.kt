/*
 * Plain-data tests of TaskItem and Evidence rules and of the labels, icons and summary text
 * derived from them. Each assertion maps a list of inputs through one rule and compares the whole
 * list of results at once, so a failure shows every case together.
 */
package com.pelvovik.core.android

import com.pelvovik.core.android.model.entity.ScheduleItem
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.model.entity.TaskItem.Evidence
import com.pelvovik.core.android.model.entity.TaskItem.Status
import com.pelvovik.core.android.model.extensions.displayMultiline
import com.pelvovik.core.android.model.extensions.mapHaloImageResource
import com.pelvovik.core.android.model.extensions.mapIconImageResource
import com.pelvovik.core.android.model.extensions.secondarySummaryText
import com.pelvovik.core.android.model.extensions.statusImageResource
import com.pelvovik.core.android.model.extensions.stringResource
import com.pelvovik.core.android.util.toHumanLongTimeDateString
import com.pelvovik.srm.sentry.android.signedIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class TaskRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * One completed checkbox evidence, reused wherever a completed item is needed.
     */
    private val done = Evidence(Evidence.Type.CHECKBOX, completed = true)

    @Test
    fun searchEvidenceShortcutScanAndValidity() {
        val task = TaskItem(id = "t", name = "Check Dock", taskCategory = "", taskTypeID = "tt", status = Status.NEW)
        // Null and blank queries match; "dock" matches the name "Check Dock" regardless of case.
        assertEquals(listOf(true, true, true, false), listOf(null, " ", "dock", "gate").map { task.matches(it) })
        // A task with no name matches no text.
        assertFalse(TaskItem().matches("dock"))
        // Null or empty evidence counts as all completed; one incomplete item makes it false.
        assertEquals(listOf(true, true, true, false), listOf(null, emptyList(), listOf(done), listOf(done, Evidence())).map { TaskItem(evidence = it).hasEvidenceCompleted() })
        // hasEvidence needs at least one item.
        assertEquals(listOf(false, false, true), listOf(null, emptyList(), listOf(done)).map { TaskItem(evidence = it).hasEvidence() })
        val answered = listOf(Evidence(Evidence.Type.QRCODE, contents = "q", completed = true, timestamp = Date()), Evidence(Evidence.Type.NUMERIC, contents = "4", completed = true))
        // Reset clears completed and the timestamp everywhere, keeps the QR code contents and
        // drops the numeric answer.
        assertEquals(listOf(Evidence(Evidence.Type.QRCODE, contents = "q", completed = false), Evidence(Evidence.Type.NUMERIC, completed = false)),
            TaskItem(evidence = answered).withEvidenceReset().evidence)
        // Null evidence stays null.
        assertNull(TaskItem().withEvidenceReset().evidence)
        // The shortcut needs the flag and exactly one evidence item.
        assertEquals(done, TaskItem(evidenceShortcutEnabled = true, evidence = listOf(done)).shortcutEvidenceWhenLeaf())
        assertNull(TaskItem(evidenceShortcutEnabled = true, evidence = listOf(done, done)).shortcutEvidenceWhenLeaf())
        assertNull(TaskItem(evidence = listOf(done)).shortcutEvidenceWhenLeaf())
        // A scan-start-only task counts as a scan only while it is new.
        assertEquals(listOf(true, false), listOf(Status.NEW, Status.IN_PROGRESS).map { TaskItem(scanStartOnly = true, status = it).isScan() })
        assertTrue(task.isValid())
        // A blank id or any null required field makes the task invalid.
        assertEquals(listOf(false, false, false, false, false), listOf(task.copy(id = " "), task.copy(name = null), task.copy(taskCategory = null),
            task.copy(taskTypeID = null), task.copy(status = null)).map { it.isValid() })
        // Aborted counts as resolved; waiting does not.
        assertEquals(listOf(true, false), listOf(Status.RESOLVED_ABORTED, Status.WAITING).map { TaskItem(status = it).isResolved() })
        // Surface coordinates without a surface id still want the geo map; a surface id turns it
        // off.
        assertEquals(listOf(true, false), listOf(null, "s1").map { TaskItem(surfaceU = 1.0, surfaceV = 2.0, surfaceId = it).wantsGeoMap() })
    }

    @Test
    fun labelsAndIcons() {
        // isTemplate gives Template; a template id alone gives Instance; neither gives New task.
        assertEquals(listOf("Template", "Instance", "New task"),
            listOf(TaskItem(isTemplate = true, templateId = "x"), TaskItem(templateId = "x"), TaskItem()).map { it.getFlavour(context) })
        // WAITING shares the in-progress icon; a null status gets the aborted icon.
        assertEquals(listOf(R.drawable.icon_status_in_progress, R.drawable.icon_status_aborted),
            listOf(Status.WAITING, null).map { TaskItem(status = it).statusImageResource() })
        assertEquals("Waiting", context.getString(Status.WAITING.stringResource()))
        assertEquals("Single option\nPick one", Evidence(Evidence.Type.OPTION_SINGLE, description = "Pick one").displayMultiline(context))
        // A missing type and description each show as the text null on their line.
        assertEquals("null\nnull", Evidence().displayMultiline(context))
        assertEquals(listOf("Checkbox", "Description", "Audio"), Evidence.enabledTypes(true).take(3).map { context.getString(it.stringResource()) })
        // Without the flag, checkbox is not among the enabled types.
        assertFalse(Evidence.enabledTypes(false).contains(Evidence.Type.CHECKBOX))
        // Category matching is case-sensitive: lowercase maintenance falls back to the general
        // icon for its parent flag.
        assertEquals(listOf(R.drawable.icon_light_purple_teardrop, R.drawable.icon_light_purple_circle, R.drawable.icon_cleaning_task, R.drawable.icon_task_subsequent_location_marker),
            listOf(true to "MAINTENANCE", false to "MAINTENANCE", true to "maintenance", false to "").map { (parent, category) -> mapIconImageResource(parent, category) })
        // An empty category falls back to the green halo or the cleaner overlay.
        assertEquals(listOf(R.drawable.icon_light_purple_teardrop_halo, R.drawable.icon_light_purple_circle_overlay, R.drawable.icon_tear_green_halo, R.drawable.icon_round_cleaner_overlay),
            listOf(true to "MAINTENANCE", false to "MAINTENANCE", true to "", false to "").map { (parent, category) -> mapHaloImageResource(parent, category) })
    }

    @Test
    fun theSummaryTakesTheFirstOfScheduleDescriptionTimesSiteAndClient() {
        // Called for its effect only; the site and client names expected below are not set in this
        // test.
        signedIn()
        val start = Date(0)
        // One hour after the epoch.
        val finish = Date(3_600_000)
        val full = TaskItem(schedule = ScheduleItem(start, finish), expectedDuration = 30, description = "Doors", timeStarted = start,
            timeFinished = finish, siteId = "s1", businessClientId = "b1")
        // Each case removes the field that won before it: window with duration, duration alone,
        // description, finish time, start time, site, client, then null. An empty description is
        // skipped like a missing one, and an unknown site falls through to the client.
        assertEquals(listOf(
            "${start.toHumanLongTimeDateString()} – ${finish.toHumanLongTimeDateString()}, 30 min",
            "30 min",
            "Doors",
            "Finished ${finish.toHumanLongTimeDateString()}",
            "Started ${start.toHumanLongTimeDateString()}",
            "S1 - Harbour Tower",
            "Harbour Holdings",
            null
        ), listOf(
            full,
            full.copy(schedule = null),
            full.copy(schedule = null, expectedDuration = null),
            full.copy(schedule = null, expectedDuration = null, description = ""),
            full.copy(schedule = null, expectedDuration = null, description = null, timeFinished = null),
            TaskItem(siteId = "s1", businessClientId = "b1"),
            TaskItem(siteId = "s9", businessClientId = "b1"),
            TaskItem()
        ).map { it.secondarySummaryText(context) })
    }
}
