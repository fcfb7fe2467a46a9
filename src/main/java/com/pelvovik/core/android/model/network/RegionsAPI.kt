/*
 * Declares the backend's REST calls for Retrofit, each as an Observable that sends its request
 * only when subscribed. Relative paths resolve against the base URL set in NetworkServices, and
 * bodies and replies pass through its Gson converter.
 */
package com.pelvovik.core.android.model.network

import com.pelvovik.core.android.model.entity.DeviceInfo
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.model.entity.Pass
import com.pelvovik.core.android.model.entity.PatrolDefinition
import com.pelvovik.core.android.model.entity.SecurityCompany
import com.pelvovik.core.android.model.entity.Site
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.model.entity.TaskType
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.entity.Visit
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface RegionsAPI {
    @GET("users/{id}")
    fun getUser(@Path("id") id: String): Observable<User>

    @GET("securityCompanies/{id}")
    fun getSecurityCompany(@Path("id") id: String?): Observable<SecurityCompany>

    /**
     * A null securityCompanyId drops the filter from the query.
     */
    @GET("sites")
    fun getSites(@Query("securityCompanyId") securityCompanyId: String?): Observable<List<Site>>

    /**
     * VisitorManager loads the logged-in user's site through this call.
     */
    @GET("sites/{id}")
    fun getSite(@Path("id") id: String): Observable<Site>

    /**
     * search is left out when null, and page counts from 0 as in Paged.
     */
    @GET("sites/{siteId}/visits")
    fun getVisits(
        @Path("siteId") siteId: String,
        @Query("search") search: String?,
        @Query("sort") sort: String,
        @Query("signedOut") signedOut: Boolean,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
    ): Observable<Paged<Visit>>

    /**
     * Posts the visit and emits the Visit that comes back in the reply.
     */
    @POST("visits")
    fun signInVisit(@Body visit: Visit): Observable<Visit>

    @PUT("visits/{id}/signOut")
    fun signOutVisit(@Path("id") id: String, @Body visit: Visit): Observable<Visit>

    @GET("passes/{id}")
    fun getPass(@Path("id") id: String): Observable<Pass>

    /**
     * Posts this device's info and emits the DeviceInfo that comes back.
     */
    @POST("devices")
    fun registerDevice(@Body deviceInfo: DeviceInfo): Observable<DeviceInfo>

    /**
     * PatrolManager reloads through this call after each save.
     */
    @GET("patrolDefinitions")
    fun getPatrolDefinitions(): Observable<List<PatrolDefinition>>

    @POST("patrolDefinitions")
    fun savePatrolDefinition(@Body patrolDefinition: PatrolDefinition): Observable<PatrolDefinition>

    @GET("tasks")
    fun getTasks(@Query("assigneeId") assigneeId: String?): Observable<List<TaskItem>>

    @GET("taskTypes")
    fun getTaskTypes(): Observable<List<TaskType>>

    /**
     * Posts an Event whose media items may carry base64 content.
     */
    @POST("events")
    fun reportIncident(@Body event: Event): Observable<Event>
}
