/*
 * STAND-IN for play-services' Scope and ApiException (see README, "Stand-ins"): an OAuth scope
 * by its URI, and the error a failed sign-in result gives.
 */
package com.google.android.gms.common.api

data class Scope(val scopeUri: String)

class ApiException(message: String) : Exception(message)
