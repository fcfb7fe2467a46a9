package com.pelvovik.core.android.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * The text field of the forms.
 */
class StubbornEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs)
