/*
 * Narrows patrol definitions to the chosen sites and reports how many kinds of filter are active.
 */
package com.pelvovik.core.android.helper

import com.pelvovik.core.android.model.entity.PatrolDefinition

data class PatrolDefinitionFilter(
    val chosenSiteIds: List<String> = emptyList()
) {
    /**
     * An empty list means no restriction; otherwise a definition's site must be chosen.
     */
    fun filter(patrolDefinitions: List<PatrolDefinition>): List<PatrolDefinition> =
        if (chosenSiteIds.isEmpty()) patrolDefinitions else patrolDefinitions.filter { chosenSiteIds.contains(it.site?.id) }

    /**
     * Counts active filters, not chosen sites, so three chosen sites still give 1.
     */
    fun count() = if (chosenSiteIds.isEmpty()) 0 else 1
}
