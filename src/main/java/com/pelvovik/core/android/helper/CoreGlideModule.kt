/*
 * Sets Glide's in-memory limits for decoded images: applyOptions gives the resource cache and the
 * bitmap pool fixed byte sizes, and registerComponents adds no components of its own.
 */
package com.pelvovik.core.android.helper

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.module.GlideModule

/**
 * The core's Glide setup: fixed memory budgets for decoded images. An app registers a subclass in
 * its manifest.
 */
open class CoreGlideModule : GlideModule {
    override fun applyOptions(context: Context, builder: GlideBuilder) {
        builder.setMemoryCache(LruResourceCache(MEMORY_CACHE_BYTES))
        builder.setBitmapPool(LruBitmapPool(BITMAP_POOL_BYTES))
    }

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {}

    companion object {
        /**
         * 16 × 1024 × 1024 is 16,777,216 bytes for the cache, and the pool below gets half as
         * much, 8,388,608 bytes.
         */
        const val MEMORY_CACHE_BYTES = 16L * 1024 * 1024
        const val BITMAP_POOL_BYTES = 8L * 1024 * 1024
    }
}
