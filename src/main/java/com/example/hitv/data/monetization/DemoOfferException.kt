/*
 * Signals a failed offer operation. The expired flag defaults to false.
 */
package com.example.hitv.data.monetization

class DemoOfferException(val expired: Boolean = false) : Exception()
