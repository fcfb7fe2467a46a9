/*
 * Feeds a list from a paged source: the owner sets the fetch block and the callback, then calls
 * requestFirstPage and later requestNextPage. Each fetch runs on the io scheduler, and its reply
 * replaces or extends items, advances nextPage and sets isLastPage. The loading flag lets only one
 * fetch run at a time.
 */
package com.pelvovik.core.android.helper

import com.pelvovik.core.android.model.network.Paged
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Loads a list page by page. A request while a page is loading is ignored, and nothing is asked
 * for after the last page.
 */
class PagedLoader<T>(initial: List<T>) {
    private val pageSize = 20

    private var items = initial
    private var getPageWithMeta: (page: Int, pageSize: Int) -> Observable<Paged<T>> = { _, _ -> Observable.empty() }
    private var onItemsUpdated: (List<T>) -> Unit = {}

    private var nextPage = 0
    private var isLastPage = false
    private var loading = false
    private var disposable: Disposable? = null

    fun setGetPageWithMeta(block: (page: Int, pageSize: Int) -> Observable<Paged<T>>) {
        getPageWithMeta = block
    }

    /**
     * Gets the items of each page as it arrives; the block may ask for the next page.
     */
    fun setOnItemsUpdated(block: (List<T>) -> Unit) {
        onItemsUpdated = block
    }

    /**
     * Starts again from page 0, dropping a load that is still running.
     */
    fun requestFirstPage() {
        disposable?.dispose()
        nextPage = 0
        isLastPage = false
        requestNextPage()
    }

    fun requestNextPage() {
        if (loading || isLastPage) return
        loading = true
        val page = nextPage
        disposable = getPageWithMeta(page, pageSize)
            .subscribeOn(Schedulers.io())
            // A page that arrived has already ended its load, and its block may have started the next.
            .doFinally { if (nextPage == page) loading = false }
            .subscribe({ reply ->
                val data = reply.data.orEmpty()
                // Page 0 replaces the list, so a restart drops the old items.
                items = if (page == 0) data else items + data
                nextPage = page + 1
                // With meta, page 1 of size 20 and a totalCount of 40 is the last, since (1 + 1) ×
                // 20 ≥ 40; without meta, any page shorter than 20 ends the list.
                isLastPage = reply.meta?.isLastPage() ?: (data.size < pageSize)
                // Cleared before the callback so that the callback's own requestNextPage is not
                // ignored; a failed fetch clears it in doFinally instead and leaves nextPage
                // unchanged, so the same page can be asked for again.
                loading = false
                onItemsUpdated(data)
            }, {}, {})
    }
}
