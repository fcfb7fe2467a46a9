/*
 * Shows every site known to RegionManager as a ButtonGroup and turns the chosen buttons into a
 * PatrolDefinitionFilter of site ids. The incoming filter preselects the sites whose ids it lists,
 * and ids with no matching site are dropped. The result goes out only through the Builder's
 * onSelect callback, never as an activity result.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.ButtonGroup
import com.pelvovik.core.android.helper.PatrolDefinitionFilter
import com.pelvovik.core.android.model.entity.Site
import com.pelvovik.core.android.service.RegionManager

/**
 * Chooses the sites whose patrol definitions are shown. Reset clears the buttons only; back keeps
 * the old filter; Update hands the new one to onSelect.
 */
class PatrolDefinitionFilterActivity : BuiltActivity() {

    class Builder : BuiltActivity.BuilderFor(PatrolDefinitionFilterActivity::class.java) {
        var patrolDefinitionFilter: PatrolDefinitionFilter? = null
        var onSelect: (PatrolDefinitionFilter) -> Unit = { _ -> }
    }

    /**
     * Assigned at the end of onCreate, after the reset and update listeners that read it are set
     * up; those listeners can only fire once the screen is shown.
     */
    private lateinit var siteButtonGroup: ButtonGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_visit_filter)
        setAppStatePolicy(AppStatePolicy.ALLOW)
        val builder = superBuilder as Builder
        val sites = RegionManager.getInstance().sites
        findViewById<ImageButton>(R.id.backButtonView).setOnClickListener { finish() }
        findViewById<Button>(R.id.resetButton).setOnClickListener { siteButtonGroup.chosen = emptyList() }
        findViewById<Button>(R.id.updateButton).setOnClickListener {
            finish()
            // Sites without an id are left out of the filter by mapNotNull.
            builder.onSelect(PatrolDefinitionFilter(siteButtonGroup.chosen.mapNotNull { (it as Site).id }))
        }
        siteButtonGroup = ButtonGroup(this, findViewById<LinearLayout>(R.id.typeLayout)).apply {
            adapter = { (it as Site).displayInfo() }
            choices = sites
            val chosenSiteIds = builder.patrolDefinitionFilter?.chosenSiteIds.orEmpty()
            chosen = sites.filter { chosenSiteIds.contains(it.id) }
        }
    }
}
