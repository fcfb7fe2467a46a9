/*
 * Robolectric tests of small UI helpers: the asset filter, a chained list adapter, a toggle button
 * group, an auto-fitting grid, the debug console with its toasting key, and the app's Glide setup.
 * Most tests build their helper directly against the application context or a bare activity.
 */
package com.pelvovik.core.android

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import com.bumptech.glide.Glide
import com.pelvovik.core.android.activity.DebugActivity
import com.pelvovik.core.android.helper.AdapterOnAdapter
import com.pelvovik.core.android.helper.AssetFilter
import com.pelvovik.core.android.helper.AutoFitGridRecyclerView
import com.pelvovik.core.android.helper.ButtonGroup
import com.pelvovik.core.android.helper.CoreGlideModule
import com.pelvovik.core.android.model.entity.Asset
import com.pelvovik.core.android.service.VisitorManager
import com.pelvovik.srm.sentry.android.signedIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun assetFilterNeedsEveryChosenListToMatchAndCountsStatusesAndCategories() {
        // gate belongs to department d1; van has no departments.
        val gate = Asset("a1", Asset.Status.AVAILABLE, Asset.Type(category = Asset.Type.Category.KEY), listOf("d1"))
        val van = Asset("a2", Asset.Status.IN_USE, Asset.Type(category = Asset.Type.Category.VEHICLE))
        val assets = listOf(gate, van)
        // With nothing chosen, every asset passes.
        assertEquals(assets, AssetFilter().filter(assets))
        assertEquals(listOf(van), AssetFilter(chosenStatuses = listOf(Asset.Status.IN_USE)).filter(assets))
        assertEquals(listOf(gate), AssetFilter(chosenCategories = listOf(Asset.Type.Category.KEY)).filter(assets))
        // Departments match when the asset's departments share any entry, so d1 alone picks gate.
        assertEquals(listOf(gate), AssetFilter(departments = listOf("d1", "d2")).filter(assets))
        // Every chosen list must match: AVAILABLE picks gate but VEHICLE picks van, so none pass.
        assertEquals(emptyList<Asset>(), AssetFilter(listOf(Asset.Status.AVAILABLE), listOf(Asset.Type.Category.VEHICLE)).filter(assets))
        // count() is the number of chosen statuses plus categories, departments left out: 0, 1,
        // and 1+1=2.
        assertEquals(listOf(0, 1, 2), listOf(AssetFilter(departments = listOf("d1")), AssetFilter(listOf(Asset.Status.IN_USE)),
            AssetFilter(listOf(Asset.Status.IN_USE), listOf(Asset.Type.Category.KEY))).map { it.count() })
    }

    @Test
    fun adapterOnAdapterShowsTheTopItemsThenTheBottomOnesWithSeparateViewTypes() {
        val top = ArrayAdapter(context, android.R.layout.simple_list_item_1, listOf("a", "b"))
        val bottom = object : ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, listOf("c", "d", "e")) {
            override fun getViewTypeCount() = 2
            override fun getItemViewType(position: Int) = position % 2
        }
        val both = AdapterOnAdapter(top, bottom)
        assertEquals(listOf("a", "b", "c", "d", "e"), (0 until both.count).map { both.getItem(it) })
        // The top's one view type plus the bottom's two gives 3.
        assertEquals(3, both.viewTypeCount)
        // Bottom types are offset by the top's type count: c, d, e have bottom types 0, 1, 0,
        // giving 0+1, 1+1, 0+1.
        assertEquals(listOf(0, 0, 1, 2, 1), (0 until both.count).map { both.getItemViewType(it) })
        // Position 3 is the bottom adapter's position 1, so the bottom adapter builds the view.
        assertEquals("d", (both.getView(3, null, null) as TextView).text)
    }

    @Test
    fun buttonGroupTogglesChoicesWithinMinAndMax() {
        val activity = Robolectric.buildActivity(DebugActivity::class.java).setup().get()
        val layout = LinearLayout(activity)
        var changes = 0
        val group = ButtonGroup(activity, layout).apply {
            adapter = { "#$it" }
            choices = listOf(1, 2, 3)
            max = 2
            min = 1
            onChange = { changes++ }
        }
        fun tap(row: Int) = layout.getChildAt(row).performClick()
        // adapter turns each choice into its label text.
        assertEquals("#2", layout.getChildAt(1).findViewById<TextView>(R.id.textView).text)
        // With max 2 the third tap is ignored, leaving 1 and 2.
        listOf(0, 1, 2).forEach(::tap)
        assertEquals(listOf(1, 2), group.chosen)
        tap(0)
        // Tapping 2 would leave nothing chosen, below min 1, so 2 stays.
        tap(1)
        assertEquals(listOf(2), group.chosen)
        assertEquals(R.drawable.icon_checkbox_select, shadowOf(layout.getChildAt(1).findViewById<ImageView>(R.id.imageView).drawable).createdFromResId)
        // Two selections and one deselection change the group; the ignored taps do not.
        assertEquals(3, changes)
    }

    @Test
    fun autoFitGridFitsWholeColumnsAndAtLeastOne() {
        val grid = AutoFitGridRecyclerView(context, Robolectric.buildAttributeSet().addAttribute(android.R.attr.columnWidth, "100px").build())
        fun spans(grid: AutoFitGridRecyclerView, width: Int): Int {
            grid.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
            return (grid.layoutManager as GridLayoutManager).spanCount
        }
        // 350px over 100px columns gives 3 whole columns; 60px gives 0, raised to 1.
        assertEquals(listOf(3, 1), listOf(350, 60).map { spans(grid, it) })
        // Without a column width the grid keeps one span.
        assertEquals(1, spans(AutoFitGridRecyclerView(context), 350))
    }

    @Test
    fun theDebugConsoleRunsCommandsSetsKeysAndShowsLogs() {
        val host = signedIn()
        // The app is not debuggable yet, so this block must not run.
        DebugActivity.whenEnabled { error("enabled in a release app") }
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val visitors = VisitorManager.getInstance()
        // No toast appears until the toasting key is set from the console.
        visitors.debugToast("hidden")
        assertNull(ShadowToast.getTextOfLatestToast())
        // The logged line shows later in the console's output.
        visitors.log("site loaded")
        host.launch()
        host.top.startActivity(Intent(host.top, DebugActivity::class.java))
        host.settle()
        fun send(line: String) {
            host.type(R.id.editText, line)
            host.click(R.id.okButton)
        }
        send("help")
        send("visitor site")
        // key=value sets a debug key, which the console echoes as "key = value".
        send("debug.toasting.visitor=1")
        val console = host.view<TextView>(R.id.textView).text.toString()
        assertTrue(console, console.contains("visitor: site loaded\nVisitorManager → visitor\nSite(") && console.endsWith("debug.toasting.visitor = 1"))
        visitors.debugToast("shown")
        // With the key set to 1, visitor debug toasts are shown.
        assertEquals("shown", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theAppsGlideModuleAppliesTheCoreSetup() {
        // The app-wide Glide instance uses the bitmap pool size the core module sets.
        assertEquals(CoreGlideModule.BITMAP_POOL_BYTES, Glide.get(context).bitmapPool.maxSize)
    }
}
