/*
 * Hosts the patrol definition fragment from its layout, then makes that fragment's back button
 * visible and wires it to onBackPressed.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageButton

import com.pelvovik.core.android.R
import com.pelvovik.core.android.fragment.PatrolDefinitionFragment

class PatrolDefinitionListActivity: SRBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_patrol_definition_list)
        // The fragment and its view must already exist once setContentView has inflated the
        // layout; the cast and !! throw otherwise.
        val fragmentView = (supportFragmentManager.findFragmentById(R.id.fragment) as PatrolDefinitionFragment).view!!
        val button = fragmentView.findViewById<ImageButton>(R.id.backButton)
        button.visibility = View.VISIBLE
        button.setOnClickListener {onBackPressed()}
    }
}
