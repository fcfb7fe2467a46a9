/*
 * Fills a bottom navigation menu from item specs and keeps it in step with a ViewPager2 both ways:
 * menu taps move the pager, and page swipes select the menu item.
 */
package com.pelvovik.core.android.util

import android.view.Menu
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * An item of the bottom navigation. An item with a fragment is a page of the pager; beforeSelect
 * runs on each selection, and false keeps the current item.
 */
class BottomNavigationItem(
    val id: Int,
    val title: Int,
    val icon: Int,
    val fragment: Fragment? = null,
    val beforeSelect: () -> Boolean = { true }
)

/**
 * Builds the menu from the items and binds it to the pager, whose pages are the items with a
 * fragment. Building again rebuilds the menu only: the pager keeps the fragments it holds.
 */
fun inflate(bottomNav: BottomNavigationView, activity: FragmentActivity, pager: ViewPager2, items: List<BottomNavigationItem>) {
    // Pages are numbered by their order among fragment items only, so an item's page index can
    // differ from its menu position.
    val pages = items.filter { it.fragment != null }
    bottomNav.menu.clear()
    items.forEach { bottomNav.menu.add(Menu.NONE, it.id, Menu.NONE, it.title).setIcon(it.icon) }
    bottomNav.setOnItemSelectedListener { menuItem ->
        val item = items.first { it.id == menuItem.itemId }
        // The listener returns beforeSelect's result, so false leaves the menu selection where it
        // was and the pager unmoved.
        item.beforeSelect().also { selected ->
            if (selected && item.fragment != null) pager.currentItem = pages.indexOf(item)
        }
    }
    if (pager.adapter == null) {
        // Every page stays within the offscreen limit, so switching tabs does not recreate page
        // fragments.
        pager.offscreenPageLimit = pages.size
        pager.adapter = object : FragmentStateAdapter(activity) {
            override fun getItemCount() = pages.size
            override fun createFragment(position: Int) = pages[position].fragment!!
        }
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                bottomNav.selectedItemId = pages[position].id
            }
        })
    }
    // Syncs the menu to the pager's current page; this needs at least one fragment item, since
    // pages is indexed directly.
    bottomNav.selectedItemId = pages[pager.currentItem].id
}
