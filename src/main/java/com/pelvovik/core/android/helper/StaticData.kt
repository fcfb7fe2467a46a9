/*
 * Lazily makes one shared instance whose country list Gson parses from the raw resource while that
 * instance is built, then answers lookups by dial code or by country code.
 */
package com.pelvovik.core.android.helper

import com.google.gson.Gson
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Country

/**
 * Data that ships with the app: the countries with their dial codes (res/raw/countries.json).
 */
class StaticData private constructor() {
    companion object {
        private val staticData by lazy { StaticData() }

        fun getInstance() = staticData
    }

    val countries: List<Country> = BaseApplication.instance.resources.openRawResource(R.raw.countries).reader().use {
        Gson().fromJson(it, Array<Country>::class.java).toList()
    }

    fun getCountryFromDialCode(dialCode: String) = countries.firstOrNull { it.dialCode == dialCode }

    /**
     * The country code is compared ignoring case, so "gb" and "GB" find the same country, while
     * dial codes must match exactly.
     */
    fun getCountryFromCode(code: String) = countries.firstOrNull { it.code.equals(code, ignoreCase = true) }
}
