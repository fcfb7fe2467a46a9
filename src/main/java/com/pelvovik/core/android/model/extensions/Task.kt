/*
 * Maps task statuses, evidence types and task categories to Android drawable and string resource
 * ids, and builds localized display text for task rows. The status and evidence-type helpers are
 * pure lookups, while the Context-taking functions turn those ids into text. secondarySummaryText
 * tries several summaries in a fixed priority order and ends with region data from RegionManager's
 * shared instance. The two map functions pick marker and halo icons from whether a task is a
 * parent and whether its category is "MAINTENANCE".
 */
package com.pelvovik.core.android.model.extensions

import android.content.Context
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.core.android.util.DateUtil
import com.pelvovik.core.android.util.toHumanLongTimeDateString

/**
 * WAITING reuses the in-progress icon, and a null status gets the aborted icon instead of failing.
 */
fun TaskItem.statusImageResource(): Int {
    return when (status) {
        TaskItem.Status.NEW -> R.drawable.icon_status_new
        TaskItem.Status.IN_PROGRESS -> R.drawable.icon_status_in_progress
        TaskItem.Status.WAITING -> R.drawable.icon_status_in_progress
        TaskItem.Status.RESOLVED_COMPLETE -> R.drawable.icon_status_resolved
        TaskItem.Status.RESOLVED_INCOMPLETE -> R.drawable.icon_status_incomplete
        TaskItem.Status.RESOLVED_ABORTED -> R.drawable.icon_status_aborted
        null -> R.drawable.icon_status_aborted
    }
}

fun TaskItem.Status.stringResource() =
    when (this) {
        TaskItem.Status.NEW -> R.string.status_new_enum
        TaskItem.Status.IN_PROGRESS -> R.string.status_in_progress_enum
        TaskItem.Status.WAITING -> R.string.status_task_waiting
        TaskItem.Status.RESOLVED_COMPLETE -> R.string.status_completed
        TaskItem.Status.RESOLVED_INCOMPLETE -> R.string.status_resolved_incomplete_enum
        TaskItem.Status.RESOLVED_ABORTED -> R.string.status_aborted
    }

fun TaskItem.Evidence.Type.stringResource() =
    when (this) {
        TaskItem.Evidence.Type.CHECKBOX -> R.string.task_evidence_type_checkbox
        TaskItem.Evidence.Type.NUMERIC -> R.string.task_evidence_type_numeric
        TaskItem.Evidence.Type.IMAGE -> R.string.image_title
        TaskItem.Evidence.Type.VIDEO -> R.string.video_label
        TaskItem.Evidence.Type.AUDIO -> R.string.audio_label
        TaskItem.Evidence.Type.DESCRIPTION -> R.string.description_label
        TaskItem.Evidence.Type.OPTION_SINGLE -> R.string.single_option_label
        TaskItem.Evidence.Type.OPTION_MULTIPLE -> R.string.multiple_option_label
        TaskItem.Evidence.Type.SIGNATURE -> R.string.signature_label
        TaskItem.Evidence.Type.QRCODE -> R.string.qr_code_title
        TaskItem.Evidence.Type.UNKNOWN -> R.string.unknown_label
    }

fun TaskItem.Evidence.Type.description(context: Context) =
    context.getString(this.stringResource())


fun TaskItem.Evidence.displayMultiline(context: Context): String {
    // A null type is passed to the format string as a null argument, not left out.
    val typeString = type?.let { context.getString(it.stringResource()) }
    return context.getString(R.string.task_edit_evidence_multiline, typeString, description)
}

fun TaskItem.secondarySummaryText(context: Context): String? {
    // if there is a schedule duration
    val duration = DateUtil.humanWindowAndOrDuration(
        schedule?.startAfter,
        schedule?.finishBefore,
        expectedDuration,
        context
    )
    // Priority order is schedule window or duration, then a non-empty description, then
    // timestamps, then site, then business client; the first non-null result wins.
    if (duration != null) return duration
    // if there is a description
    description?.takeIf { it.isNotEmpty() }?.let { return it }
    // if there is a started or finished timestamp; the finished one wins
    val start = timeStarted?.toHumanLongTimeDateString()
    val finish = timeFinished?.toHumanLongTimeDateString()
    // With both timestamps set, the finished text replaces the started text; with only a start,
    // the started text is used; with neither, the chain is null and the search moves on to region
    // data.
    start?.let { context.getString(R.string.task_sublabel_started_at, start) }
        .let { startedText -> finish?.let { context.getString(R.string.task_sublabel_finished_at, finish) } ?: startedText }
        ?.let { return it }
    // show the site or business client if nothing else is suitably descriptive
    val regionManager = RegionManager.instance
    // Business client info is looked up only when there is no site info; if both are null, the
    // function returns null.
    return regionManager.siteInfoOrNull(siteId)?.let { return it }
        ?: regionManager.businessClientInfoOrNull(businessClientId)
}

fun mapIconImageResource(isParent : Boolean = true, taskCategory: String) =

    when {
        // The category match is exact and case-sensitive, so "maintenance" falls through to the
        // non-maintenance icons; isParent defaults to true.
        isParent && listOf("MAINTENANCE").contains(taskCategory) ->  R.drawable.icon_light_purple_teardrop
        !isParent && listOf("MAINTENANCE").contains(taskCategory) -> R.drawable.icon_light_purple_circle
        isParent -> R.drawable.icon_cleaning_task
        !isParent -> R.drawable.icon_task_subsequent_location_marker
        else -> {
            throw Exception()
        }
    }

/**
 * Uses the same branch order as mapIconImageResource, so each icon is paired with its matching
 * halo or overlay drawable.
 */
fun mapHaloImageResource(isParent : Boolean = true, taskCategory: String) =

    when {
        isParent && listOf("MAINTENANCE").contains(taskCategory) ->  R.drawable.icon_light_purple_teardrop_halo
        !isParent && listOf("MAINTENANCE").contains(taskCategory) -> R.drawable.icon_light_purple_circle_overlay
        isParent -> R.drawable.icon_tear_green_halo
        !isParent -> R.drawable.icon_round_cleaner_overlay
        else -> {
            throw Exception()
        }
    }
