/*
 * Shows the stored user's full name and company. It redraws them whenever PersistenceServices
 * announces a user change; that subscription is handed to untilDestroy.
 */
package com.pelvovik.core.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.service.PersistenceServices

/**
 * The logged-in user's name and company.
 */
class AccountFragment : SRBaseFragment() {
    private val persistenceServices = PersistenceServices.getInstance()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_account, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        persistenceServices.userUpdated.subscribeUI { showUser() }.untilDestroy()
        // The user is also drawn once directly, so the view is filled before any update arrives.
        showUser()
    }

    private fun showUser() {
        val user = persistenceServices.user
        requireView().findViewById<TextView>(R.id.titleTextView).text =
            listOfNotNull(user?.general?.firstName, user?.general?.lastName).joinToString(" ")
        requireView().findViewById<TextView>(R.id.subtitleTextView).text = user?.displayCompany()
    }
}
