/*
 * Holds one pass record whose seven properties are all nullable and default to null.
 */
package com.pelvovik.core.android.model.entity

/**
 * As a data class, equals, hashCode and copy cover every property, including visitor.
 */
data class Pass(
        val archived:Boolean?=null,
        val securityCompanyId:String?=null,
        val globalPass:Boolean?=null,
        val siteIds:List<String>?=null,
        val passId:String?=null,
        val passTemporary:Boolean?=null,
        val visitor: Visitor?=null,
)
