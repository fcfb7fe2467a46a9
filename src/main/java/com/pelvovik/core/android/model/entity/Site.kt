/*
 * Holds a site's details as nullable fields, with helpers that turn them into display text and
 * match them against a search term. The nested visitor policy turns nullable policy settings into
 * yes/no checks, where a missing setting is never treated as required or forbidden.
 */
package com.pelvovik.core.android.model.entity

data class Site(
val boundary: Location.Polygon? = null,
val id: String? = null,
val siteId: String? = null,
val name: String? = null,
val inductionRequired: Boolean? = null,
val businessClient: BusinessClient?=null,
val contact:User?=null,
val securityCompanyId:String?=null,
val securityCompanyName:String?=null,
val visitorPolicy: VisitorPolicy?=null,
val surfaces:List<Surface>?=null,
val departmentIds:List<String>?=null,
val allowableVisitorTypes:List<VisitorType>?=null
) {

    data class VisitorPolicy(
        val managesVisitors:Boolean?=null,
        val requiresPhoto: State?=null,
        val requiresIdPhoto:State?=null,
        val requiresPass:RequiresPass?=null
    ){
        /**
         * A pass is required for SPECIFIC_PASS or GLOBAL; a null setting means no pass.
         */
        val isPassRequired
            get()=requiresPass!=null&&requiresPass!=RequiresPass.NO

        val isIDPhotoRequired
            get()=requiresIdPhoto!=null&&requiresIdPhoto==State.REQUIRED

        val isProfilePhotoRequired
            get()=requiresPhoto!=null&&requiresPhoto==State.REQUIRED

        /**
         * A null photo setting returns false here and from the required check.
         */
        val isProfilePhotoNotAllowed
            get()= requiresPhoto==State.NOT_ALLOWED

        val isIDPhotoNotAllowed
            get()= requiresIdPhoto==State.NOT_ALLOWED

        enum class RequiresPass{
            NO,SPECIFIC_PASS,GLOBAL
        }

        enum class State{
            REQUIRED,OPTIONAL,NOT_ALLOWED
        }
    }

    data class VisitorType(
        val id:String,
        val typeName:String,
        val archived:Boolean
    )
    /**
     * An empty name gives null, the same as a missing one.
     */
    fun displayName() :String? = if(name.isNullOrEmpty()) null else name

    fun displayInfo():String = infoOrNull()?: "-"

    /**
     * For example, siteId "A1" with name "Gate" gives "A1 - Gate"; a null name with siteId "A1"
     * gives "A1".
     */
    fun infoOrNull():String?=if(!name.isNullOrEmpty()&&!siteId.isNullOrEmpty()) "$siteId - $name" else name ?: siteId
    /**
     * Reads id, not siteId, and gives an empty string when it is null.
     */
    val siteID :String get() = id.orEmpty()
    val siteName :String get() = name.orEmpty()
    val securityCompanyID :String get() = securityCompanyId.orEmpty()

    /**
     * A null or blank needle matches every site; otherwise it matches only a name containing it,
     * ignoring case.
     */
    fun matches(needle:String?):Boolean =
        (needle==null||needle.isBlank())||(name!=null&&name.contains(needle,ignoreCase = true))

}
