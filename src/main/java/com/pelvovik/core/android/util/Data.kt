/*
 * Small string, list, base64 and date helpers; the list helpers return new lists and leave the
 * receiver unchanged.
 */
package com.pelvovik.core.android.util

import android.util.Base64
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * "a|b|c" gives [a, b, c].
 */
fun String.toPipedPieces() = split("|")

fun base64ToByteArray(base64: String): ByteArray = Base64.decode(base64, Base64.DEFAULT)

/**
 * NO_WRAP keeps the result on one line with no line breaks.
 */
fun ByteArray.encodeAudioToBase64String(): String = Base64.encodeToString(this, Base64.NO_WRAP)

/**
 * True when any element appears in both lists; an empty list overlaps nothing.
 */
fun <T> List<T>.overlaps(other: List<T>) = any { other.contains(it) }

/**
 * Puts new in place of old, or at the end when old is not in the list.
 */
fun <T> List<T>.addOrReplace(new: T, old: T): List<T> =
    if (contains(old)) map { if (it == old) new else it } else this + new

fun Date.toHumanLongTimeDateString(): String = SimpleDateFormat("h:mm a, d MMM yyyy", Locale.getDefault()).format(this)
