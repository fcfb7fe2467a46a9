/*
 * Models a task record whose fields are all nullable, with its evidence items, and derives display
 * and workflow state from them. The boolean helpers treat a null flag as false, while the
 * evidence-completion checks treat a missing list as nothing left to do. Status helpers group the
 * three resolved states, and the scan helpers combine the scan-only flag with the NEW status.
 * withEvidenceReset copies the task with every evidence item passed through Evidence.reset. The
 * Evidence companion builds blank items of one type and lists which types may be offered.
 */
package com.pelvovik.core.android.model.entity

import android.content.Context
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.extensions.description
import java.util.Date

typealias GeneralSeverityRating = Event.General.SeverityRating

data class TaskItem(
    val id: String? = null,
    val oldId: String? = null,
    val templateId: String? = null,
    val wrapsId: String? = null,
    val siteId: String? = null,
    val businessClientId: String? = null,
    val schedule: ScheduleItem? = null,
    val expectedDuration: Int? = null,
    val isTemplate: Boolean? = null,
    val scanCode: String? = null,
    val scanAutoStart: Boolean? = null,
    val scanStartOnly: Boolean? = null,
    val subtasksSequentialOrder: Boolean? = null,

    val status: Status? = null,
    val assigneeImageUrl: String? = null,
    val assigneeFullName: String? = null,
    val assigneeId: String? = null,
    val assetId: String? = null,
    val name: String? = null,
    val taskTypeID: String? = null,
    val timeStarted: Date? = null,
    val timeFinished: Date? = null,
    val description: String? = null,
    val descriptionImageUrl: String? = null,
    val evidence: List<Evidence>? = null,
    val departmentIds: List<String>? = null,
    val evidenceShortcutEnabled: Boolean? = null,

    val surfaceId: String? = null,
    val surfaceU: Double? = null,
    val surfaceV: Double? = null,
    val surfaceViewPreferred: Boolean? = null,
    val hidden: Boolean? = null,

    val categoryIcon: String? = null,

    val taskCategory: String? = null,
    val severity: String? = null,
    val severityRating: GeneralSeverityRating? = null,
) {
    fun matches(needle: String?): Boolean {
        // A null or blank needle matches every task; otherwise the name must contain it, ignoring
        // case, and a task with a null name never matches.
        if (needle.isNullOrBlank()) return true
        return name?.contains(needle, true) == true
    }

    fun getEvidenceList(): List<Evidence> {
        return evidence ?: emptyList()
    }

    fun hasMeta(): Boolean {
        return description != null || descriptionImageUrl != null
    }

    fun getFlavour(context: Context): String {
        // Order matters: isTemplate is checked first, so a template that also carries a templateId
        // still reads as a template; a task with neither reads as creation mode.
        return when {
            isTemplate == true -> context.getString(R.string.task_mode_template)
            templateId != null -> context.getString(R.string.task_mode_instance)
            else -> context.getString(R.string.task_mode_creation)
        }
    }

    fun wantsGeoMap(): Boolean {
        // Coordinates without a surface are taken as geographic; once surfaceId is set this is
        // false even when U and V are both present.
        return surfaceId == null && surfaceU != null && surfaceV != null
    }

    fun hasEvidenceCompleted(): Boolean {
        // A null list makes the safe call yield null, and null != false is true; an empty list is
        // also true because all is vacuously true. isEvidenceAllDone gives the same result through
        // the elvis operator.
        return evidence?.all { it.completed == true } != false
    }

    fun hasEvidence(): Boolean {
        return evidence?.isNotEmpty() == true
    }

    fun withEvidenceReset(): TaskItem {
        return copy(
            evidence = evidence?.map {
                it.reset()
            }
        )
    }

    fun isNew(): Boolean {
        return status == Status.NEW
    }

    fun isInProgress(): Boolean {
        return status == Status.IN_PROGRESS
    }

    fun isResolved(): Boolean {
        // A null status or WAITING is not in this list, so both count as unresolved.
        return status in listOf(
            Status.RESOLVED_COMPLETE,
            Status.RESOLVED_INCOMPLETE,
            Status.RESOLVED_ABORTED,
        )
    }

    fun isResolvedSuccessfully(): Boolean {
        return status == Status.RESOLVED_COMPLETE
    }

    /** Is the task shortcuttable?
     * True when shortcuts are enabled and there is exactly one evidence.
     */
    fun isShortcuttable(): Boolean {
        // A null evidence list fails here, because null == 1 is false.
        return evidenceShortcutEnabled == true && evidence?.size == 1
    }

    /** The single evidence of a shortcuttable task, otherwise null. */
    fun shortcutEvidenceWhenLeaf(): Evidence? {
        return if (isShortcuttable()) evidence?.firstOrNull() else null
    }

    fun isSurfaceViewPreferred(): Boolean {
        return surfaceViewPreferred == true
    }

    fun isSubtasksSequentialOrder(): Boolean {
        return subtasksSequentialOrder == true
    }

    fun isScanStartOnly(): Boolean {
        return scanStartOnly == true
    }

    /** Should the task be scanned? A new task that can only be started by scanning. */
    fun isScan(): Boolean {
        return isScanStartOnly() && isNew()
    }

    fun isScanAutoStart(): Boolean {
        return scanAutoStart == true
    }

    fun isTemplateEnabled(): Boolean {
        return isTemplate == true
    }

    fun hasLocation(): Boolean {
        return surfaceU != null && surfaceV != null
    }

    fun getPoint(): Point {
        // U is read as latitude and V as longitude, and Point receives longitude first. Either
        // value may be null, so callers can check hasLocation first.
        val lng = surfaceV
        val lat = surfaceU
        return Point(lng, lat)
    }

    fun isEvidenceAllDone(): Boolean {
        return evidence?.all { it.completed == true } ?: true
    }

    fun isNotHidden(): Boolean {
        return hidden != true
    }

    fun isValid(): Boolean {
        // The first failing check returns false. id and name must be non-blank, while category,
        // type id and status only need to be non-null.
        when {
            id.isNullOrBlank() -> return false
            name.isNullOrBlank() -> return false
            taskCategory == null -> return false
            taskTypeID == null -> return false
            status == null -> return false
        }
        return true
    }

    enum class Status {
        NEW, IN_PROGRESS, RESOLVED_COMPLETE, RESOLVED_INCOMPLETE, RESOLVED_ABORTED, WAITING
    }

    data class Evidence(
        val type: Type? = null,
        val mandatory: Boolean? = null,
        val description: String? = null,
        // dynamic
        val completed: Boolean? = null,
        val contents: String? = null,
        val timestamp: Date? = null,
        val userPoint: Point? = null,
    ) {
        fun reset(): Evidence {
            // completed becomes false rather than null, so isCompleted reports false afterwards.
            // For example, a completed IMAGE item loses its contents, while a QRCODE item keeps
            // its scanned code.
            return copy(
                completed = false,
                contents = when (type) {
                    // these types keep their contents, all others are cleared
                    Type.QRCODE, Type.OPTION_SINGLE, Type.OPTION_MULTIPLE -> this.contents
                    else -> null
                },
                timestamp = null,
                userPoint = null,
            )
        }

        fun isQREvidence(): Boolean {
            return type == Type.QRCODE
        }

        fun isCompleted(): Boolean {
            return completed == true
        }

        enum class Type {
            CHECKBOX, QRCODE, DESCRIPTION, AUDIO, IMAGE, VIDEO, NUMERIC, OPTION_SINGLE, OPTION_MULTIPLE, SIGNATURE, UNKNOWN
        }

        companion object {
            fun ofType(type: Type, context: Context): Evidence = Evidence(
                type = type,
                description = type.description(context),
            )

            fun enabledTypes(hasCheckbox: Boolean): List<Type> {
                // QRCODE, VIDEO and UNKNOWN are never offered. With hasCheckbox true the list has
                // eight types, and without it seven.
                return if (hasCheckbox) listOf(
                    // all but QR-code and Video
                    Type.CHECKBOX, Type.DESCRIPTION, Type.AUDIO, Type.IMAGE, Type.NUMERIC, Type.OPTION_SINGLE, Type.OPTION_MULTIPLE, Type.SIGNATURE
                ) else listOf(
                    // disable checkbox
                    Type.DESCRIPTION, Type.AUDIO, Type.IMAGE, Type.NUMERIC, Type.OPTION_SINGLE, Type.OPTION_MULTIPLE, Type.SIGNATURE
                )
            }
        }

        data class Option(
            val title: String? = null,
            val selected: Boolean = false
        )

        data class OptionEvidence(
            val options: List<Option>,
        )
    }
}
