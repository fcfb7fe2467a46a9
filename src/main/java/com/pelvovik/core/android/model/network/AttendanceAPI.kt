/*
 * Declares the attendance calls for Retrofit: a paged, searchable shift list. Retrofit leaves a
 * null userId, from or to out of the query, which widens the search.
 */
package com.pelvovik.core.android.model.network

import com.pelvovik.core.android.model.entity.Shift
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query
import java.util.Date

interface AttendanceAPI {
    /**
     * Newest shift first.
     */
    @GET("shifts")
    fun getShifts(
        @Query("userId") userId: String?,
        @Query("search") search: String,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
        @Query("from") from: Date?,
        @Query("to") to: Date?,
    ): Observable<Paged<Shift>>
}
