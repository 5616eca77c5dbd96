/*
 * Signals a catalog response whose shape or values do not match the expected contract.
 */
package com.example.hitv.data.catalog

class CatalogContractException : Exception("Invalid catalog response")
