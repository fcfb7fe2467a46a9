/*
 * A RecyclerView that lays out items in a grid whose column count follows its measured width.
 * Every constructor installs a one-span GridLayoutManager and reads android:columnWidth. After
 * each measure pass, the span count becomes the width divided by that column width.
 */
package com.pelvovik.core.android.helper

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class AutoFitGridRecyclerView : RecyclerView {

    private var manager: GridLayoutManager? = null
    private var columnWidth = -1

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return super.dispatchTouchEvent(ev)
    }


    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialization(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
            context, attrs, defStyle) {
        initialization(context, attrs)
    }

    constructor(context: Context) : super(context) {
        initialization(context, null)
    }

    private fun initialization(context: Context, attributeSet: AttributeSet?) {
        try {
            if (attributeSet != null) {
                val a = context.obtainStyledAttributes(attributeSet,
                        intArrayOf(android.R.attr.columnWidth))
                // This is -1 when the attribute is absent, which leaves auto-fitting off and the
                // grid at one column.
                columnWidth = a.getDimensionPixelSize(0, -1)
                a.recycle()
            }

            manager = GridLayoutManager(context, 1)
            this.layoutManager = manager
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        super.onMeasure(widthSpec, heightSpec)
        try {
            if (columnWidth > 0) {
                // Integer division, floored to at least one column: 1080 px / 300 px gives 3,
                // while 200 px / 300 px gives 0 and becomes 1.
                val spanCount = Math.max(1, measuredWidth / columnWidth)
                manager?.spanCount = spanCount
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

}
