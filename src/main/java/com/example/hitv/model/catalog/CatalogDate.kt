/*
 * Wraps a YYYY-MM-DD string and rejects it at construction unless it names a real calendar date,
 * with leap years taken into account.
 */
package com.example.hitv.model.catalog

data class CatalogDate(val iso8601: String) {
    init {
        // matches needs the whole string to fit the pattern, so the fixed substring offsets below
        // are only read from well-shaped input.
        require(ISO_DATE.matches(iso8601)) { "Catalog date must use YYYY-MM-DD." }
        val year = iso8601.substring(0, 4).toInt()
        val month = iso8601.substring(5, 7).toInt()
        val day = iso8601.substring(8, 10).toInt()
        require(year in 1..9999 && month in 1..12) { "Catalog date has an invalid year or month." }
        // By this rule 2000 is a leap year and 1900 is not, so 1900-02-29 fails the day check.
        val leapYear = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)
        val maxDay = when (month) {
            2 -> if (leapYear) 29 else 28
            4, 6, 9, 11 -> 30
            else -> 31
        }
        require(day in 1..maxDay) { "Catalog date has an invalid day." }
    }

    private companion object {
        val ISO_DATE = Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")
    }
}
