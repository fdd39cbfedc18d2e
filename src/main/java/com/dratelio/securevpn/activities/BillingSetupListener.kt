/*
 * Single-method callback contract that passes a subscription status flag to implementers.
 */
package com.dratelio.securevpn.activities

interface BillingSetupListener {
    fun onSubUpdate(subbed:Boolean)
}
