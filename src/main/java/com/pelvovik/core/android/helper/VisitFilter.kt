/*
 * Narrows visits to the chosen visitor types and reports whether that filter is active.
 */
package com.pelvovik.core.android.helper

import com.pelvovik.core.android.model.entity.Visit

data class VisitFilter(
    val chosenTypes: List<String> = emptyList()
) {
    /**
     * An empty list means no restriction; otherwise a visit's visitor type must be chosen.
     */
    fun filter(visits: List<Visit>): List<Visit> =
        if (chosenTypes.isEmpty()) visits else visits.filter { chosenTypes.contains(it.visitor?.visitorType) }

    /**
     * Gives 1 when any type is chosen, however many, and 0 otherwise.
     */
    fun count() = if (chosenTypes.isEmpty()) 0 else 1
}
