/*
 * Edits one patrol definition's name in the text-entry layout. The definition comes from the
 * Builder, or from PatrolManager.emptyPatrolDef() when none was given. It is never changed in
 * place: save receives a copy with only the trimmed name replaced, so the caller's object keeps
 * its old name if saving fails. The screen closes only after PatrolManager reports success.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.PatrolDefinition
import com.pelvovik.core.android.service.PatrolManager
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI

/**
 * Edits a patrol definition's name and saves it through PatrolManager; a definition without an id
 * is created.
 */
class PatrolDefinitionEditActivity : BuiltActivity() {

    class Builder : BuiltActivity.BuilderFor(PatrolDefinitionEditActivity::class.java) {
        /**
         * Null means a new definition; the activity then asks PatrolManager for an empty one.
         */
        var patrolDef: PatrolDefinition? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_entry)
        setAppStatePolicy(AppStatePolicy.ALLOW)
        val patrolManager = PatrolManager.getInstance()
        val patrolDef = (superBuilder as Builder).patrolDef ?: patrolManager.emptyPatrolDef()
        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }
        // A definition with no name yet gets the generic new-patrol title instead.
        findViewById<TextView>(R.id.titleTextView).text = patrolDef.definitionName ?: getString(R.string.new_patrol_def_title)
        val editText = findViewById<EditText>(R.id.editText).apply {
            setHint(R.string.patrol_def_name)
            setText(patrolDef.definitionName)
        }
        findViewById<Button>(R.id.okButton).apply {
            setText(R.string.button_save)
            setOnClickListener {
                showProgress(true)
                patrolManager.save(patrolDef.copy(definitionName = editText.text.toString().trim())).subscribeOnceUI { result ->
                    showProgress(false)
                    result.onSuccess { finish() }
                    result.onError(::showSnackBar)
                }
            }
        }
    }
}
