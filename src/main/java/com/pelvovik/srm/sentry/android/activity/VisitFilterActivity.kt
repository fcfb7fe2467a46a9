/*
 * Lets the user pick visitor types to filter visits by, starting from the filter passed in through
 * the Builder and handing the result back through the Builder's onSelect callback. onCreate wires
 * the back, reset and update buttons, fills a ButtonGroup with the site's allowable visitor types,
 * then preselects those named by the incoming filter. Reset reapplies a default VisitFilter, and
 * update builds a new filter from the chosen type names, finishes the screen, then calls onSelect.
 */
package com.pelvovik.srm.sentry.android.activity

import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import com.pelvovik.core.android.activity.BuiltActivity
import com.pelvovik.core.android.activity.SRBaseActivity
import com.pelvovik.core.android.helper.ButtonGroup
import com.pelvovik.core.android.helper.VisitFilter
import com.pelvovik.core.android.model.entity.Site
import com.pelvovik.core.android.service.VisitorManager
import com.pelvovik.srm.sentry.android.R

class VisitFilterActivity : BuiltActivity() {

    class Builder : BuiltActivity.BuilderFor(VisitFilterActivity::class.java) {
        /**
         * Starting filter; null means a default VisitFilter() is applied.
         */
        var visitFilter: VisitFilter? = null
        /**
         * Receives the filter built on update; the default does nothing with it.
         */
        var onSelect: (VisitFilter) -> Unit = { _ -> }
    }

    private lateinit var typeButtonGroup: ButtonGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_visit_filter)
        setAppStatePolicy(SRBaseActivity.AppStatePolicy.ALLOW)

        val builder = superBuilder as Builder

        findViewById<ImageButton>(R.id.backButtonView).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.resetButton).setOnClickListener {
            setFilter(VisitFilter())
        }

        findViewById<Button>(R.id.updateButton).setOnClickListener {
            returnFilter()
        }

        // A null list from site data yields no type buttons.
        val allowedTypes = VisitorManager.getInstance().siteData.allowableVisitorTypes ?: emptyList()

        val container = findViewById<LinearLayout>(R.id.typeLayout)
        // One button per allowed visitor type, labelled with the type name
        typeButtonGroup = ButtonGroup(this, container).apply {
            adapter = { (it as Site.VisitorType).typeName }
            choices = allowedTypes
        }

        // Must run after choices are set, because setFilter selects from typeButtonGroup.choices.
        setFilter(builder.visitFilter ?: VisitFilter())
    }

    private fun setFilter(filter: VisitFilter) {
        // Matching is by type name, so names not among the allowed types are dropped; e.g.
        // chosenTypes ["A","Z"] with choices A and B selects only A.
        typeButtonGroup.chosen = typeButtonGroup.choices.filter { filter.chosenTypes.contains((it as Site.VisitorType).typeName) }
    }

    private fun returnFilter() {
        // Choices are the VisitorType objects given as choices, so each chosen item casts back
        // and is reduced to its type name.
        val filter = VisitFilter(typeButtonGroup.chosen.map { (it as Site.VisitorType).typeName })
        // finish() comes before onSelect, so the callback runs while this activity is already
        // finishing.
        finish()
        val builder = superBuilder as Builder
        builder.onSelect(filter)
    }
}
