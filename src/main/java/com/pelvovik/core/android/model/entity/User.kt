/*
 * A user with a site, company, role, contact details, current task and enabled services; its
 * helpers answer questions about role and features.
 */
package com.pelvovik.core.android.model.entity

data class User(
    val id: String? = null,
    val siteId: String? = null,
    val securityCompanyId: String? = null,
    val companyName: String? = null,
    val role: Role? = null,
    val general: General? = null,
    val currentTaskId: String? = null,
    val services: List<String>? = null,
) {
    data class General(
        val firstName: String? = null,
        val lastName: String? = null,
        val phoneNumber: PhoneNumber? = null,
        val photoUrl: String? = null,
    )

    /**
     * Ordered from the least to the most rights.
     */
    enum class Role {
        CUSTOMER, CLIENT, GUARD, SUPERVISOR, MANAGER, ADMIN
    }

    /**
     * Only those two roles count, and a null role is neither.
     */
    val isCustomerOrClient get() = role == Role.CUSTOMER || role == Role.CLIENT

    /**
     * Compares by enum order, so SUPERVISOR, MANAGER and ADMIN pass, and a null role never does.
     */
    fun isSupervisorOrHigher() = role != null && role >= Role.SUPERVISOR

    fun isOnTask() = currentTaskId != null

    /**
     * A missing services list counts as having no visitor management.
     */
    fun hasVisitorManagement() = services?.contains("VISITOR_MANAGEMENT") == true

    fun displayCompany() = companyName
}
