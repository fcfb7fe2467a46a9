/*
 * Holds status, category and department selections and keeps only the assets that pass every
 * non-empty one; an empty list places no restriction.
 */
package com.pelvovik.core.android.helper

import com.pelvovik.core.android.model.entity.Asset
import com.pelvovik.core.android.util.overlaps

data class AssetFilter(
        val chosenStatuses: List<Asset.Status> = emptyList(),
        val chosenCategories: List<Asset.Type.Category> = emptyList(),
        val departments: List<String> = emptyList()
) {

    fun filter(assets: List<Asset>): List<Asset> {
        return assets.filter { matches(it) }
    }

    /**
     * Counts how many of the status and category selections are non-empty, giving 0 to 2.
     */
    fun count(): Int {
        var c = 0
        if (chosenStatuses.isNotEmpty())    c++
        if (chosenCategories.isNotEmpty())  c++
        return c
    }

    private fun matches(asset: Asset): Boolean {
        if (chosenStatuses.isNotEmpty()) {
            if (!chosenStatuses.contains(asset.currentStatus))
                                            return false
        }

        if (chosenCategories.isNotEmpty()) {
            if (!chosenCategories.contains(asset.type?.category))
                                            return false
        }

        if (departments.isNotEmpty()) {
            // Rejects the asset unless overlaps returns true, so a null departmentIds list is
            // rejected as well.
            if (asset.departmentIds?.overlaps(departments) != true)
                                            return false
        }

        return true
    }

}
