/*
 * A patrol route at a site, with its name, image, first checkpoint and sequenced checkpoint
 * locations; matches finds the needle in the name ignoring case, so "gate" matches "Main Gate",
 * and a null name never matches a non-blank needle.
 */
package com.pelvovik.core.android.model.entity

data class PatrolDefinition(
    val id: String? = null,
    val definitionName: String? = null,
    val imageUrl: String? = null,
    val site: Site? = null,
    val firstLocation: PatrolLocation? = null,
    val locations: List<PatrolLocation>? = null,
) {
    data class PatrolLocation(
        val id: String? = null,
        val checkPointSequence: Int? = null,
        val taskItemId: String? = null,
    )

    /**
     * A null or blank needle matches every definition.
     */
    fun matches(needle: String?) = needle.isNullOrBlank() || definitionName?.contains(needle, true) == true
}
