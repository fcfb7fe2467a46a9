/*
 * Text editor configured by Builder: the title resource and starting text come in, and the save
 * action gets the final text. Build one with forLongString, set setOnSave, then call startFrom;
 * back closes without calling the save action.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.pelvovik.core.android.R

/**
 * Edits one text. Save closes the screen and hands the text on.
 */
class EditItemActivity : BuiltActivity() {

    class Builder(val titleResId: Int, val text: String?) : BuiltActivity.BuilderFor(EditItemActivity::class.java) {
        var saveAction: (String) -> Unit = {}

        fun setOnSave(block: (String) -> Unit) {
            saveAction = block
        }
    }

    companion object {
        fun forLongString(titleResId: Int, text: String?) = Builder(titleResId, text)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_entry)
        setAppStatePolicy(AppStatePolicy.ALLOW)
        val builder = superBuilder as Builder
        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }
        findViewById<TextView>(R.id.titleTextView).setText(builder.titleResId)
        val editText = findViewById<EditText>(R.id.editText).apply {
            // Multi-line text input, so a long description can span lines.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            setText(builder.text)
        }
        findViewById<Button>(R.id.okButton).apply {
            setText(R.string.button_save)
            setOnClickListener {
                // finish comes first, so the save action runs with the editor already closing; the
                // text is passed whole, untrimmed and possibly empty.
                finish()
                builder.saveAction(editText.text.toString())
            }
        }
    }
}
