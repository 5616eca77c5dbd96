/*
 * Reads and writes a single nullable string value.
 */
package com.example.hitv.data.accounts

interface AccountStorage { fun read(): String?; fun write(value: String?) }
