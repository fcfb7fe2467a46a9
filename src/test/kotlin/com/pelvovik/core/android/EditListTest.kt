/*
 * Robolectric tests of EditListActivity driven through its Builder: add actions and onEdit open
 * EditItemActivity, whose save replaces an item in the builder's list, and doneAction receives the
 * final list. The builder stays live after startFrom, so its fields can be changed partway through
 * a test.
 */
package com.pelvovik.core.android

import android.widget.ListView
import com.pelvovik.core.android.activity.ChecklistCheckboxEdit
import com.pelvovik.core.android.activity.ChecklistEvidenceReplace
import com.pelvovik.core.android.activity.EditItemActivity
import com.pelvovik.core.android.activity.EditListActivity
import com.pelvovik.core.android.activity.EvidenceDescriptionEdit
import com.pelvovik.core.android.activity.OptionAddEdit
import com.pelvovik.core.android.activity.OptionTextReplace
import com.pelvovik.core.android.model.entity.TaskItem.Evidence
import com.pelvovik.core.android.model.extensions.displayMultiline
import com.pelvovik.srm.sentry.android.Host
import com.pelvovik.srm.sentry.android.signedIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditListTest {
    private lateinit var host: Host

    /**
     * Edits a text in the editor that the list's onEdit opens.
     */
    private fun edit(text: String) {
        // Every add or row tap is expected to open the item editor.
        assertTrue(host.top is EditItemActivity)
        host.type(R.id.editText, text)
        host.click(R.id.okButton)
    }

    private fun tapRow(row: Int) {
        // performItemClick is given a null view; row is the adapter position.
        host.view<ListView>(R.id.listView).performItemClick(null, row, row.toLong())
        host.settle()
    }

    @Test
    fun evidenceIsAddedAndRetextedAndTheListHandedBack() {
        host = signedIn()
        host.launch()
        var handed: List<Evidence>? = null
        val builder = EditListActivity.Builder<Evidence>()
        builder.apply {
            list = listOf(Evidence(Evidence.Type.QRCODE, description = "Gate tag"))
            // Rows show type and description on two lines, as the text checks below expect.
            textOf = { it.displayMultiline(host.app) }
            addAction = ChecklistCheckboxEdit(this)
            onEdit = { activity, item ->
                EditItemActivity.forLongString(R.string.description_label, item.description).apply {
                    // The replacer gets the builder, the editor's activity and the tapped item, so
                    // saving puts the new text in place of that item.
                    setOnSave(ChecklistEvidenceReplace(builder, activity, item))
                }.startFrom(activity)
            }
            doneAction = { handed = list }
        }.startFrom(host.top)
        host.settle()
        assertTrue(host.texts().contains("QR code\nGate tag"))
        host.click(R.id.addButton)
        edit("Door shut")
        // Swapping addAction after start makes the second add create a description item instead of
        // a checkbox item.
        builder.addAction = EvidenceDescriptionEdit(builder)
        host.click(R.id.addButton)
        edit("Anything odd?")
        // Row 0 is the starting QR code entry.
        tapRow(0)
        edit("Gate tag 2")
        assertTrue(host.texts().containsAll(listOf("QR code\nGate tag 2", "Checkbox\nDoor shut", "Description\nAnything odd?")))
        host.click(R.id.doneButton)
        // Order is kept: the edited item stays first and added items follow in the order they were
        // added.
        assertEquals(listOf(Evidence.Type.QRCODE to "Gate tag 2", Evidence.Type.CHECKBOX to "Door shut", Evidence.Type.DESCRIPTION to "Anything odd?"),
            handed!!.map { it.type to it.description })
    }

    @Test
    fun optionsAreAddedAndRetexted() {
        host = signedIn()
        host.launch()
        var handed: List<Evidence.Option>? = null
        val builder = EditListActivity.Builder<Evidence.Option>()
        builder.apply {
            addAction = OptionAddEdit(this)
            onEdit = { activity, item ->
                EditItemActivity.forLongString(R.string.single_option_label, item.title).apply {
                    setOnSave(OptionTextReplace(builder, activity, item))
                }.startFrom(activity)
            }
            doneAction = { handed = list }
        }.startFrom(host.top)
        host.settle()
        host.click(R.id.addButton)
        edit("Yes")
        tapRow(0)
        edit("No")
        host.click(R.id.doneButton)
        // Editing row 0 replaced "Yes" with "No" rather than adding a second option.
        assertEquals(listOf(Evidence.Option("No", false)), handed)
    }
}
