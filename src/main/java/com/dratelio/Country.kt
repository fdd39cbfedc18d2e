/*
 * Holds mutable string and int fields; countryL and countrysh are plain constructor parameters,
 * only stored in countryLong and countryShort.
 */
package com.dratelio

class Country(

        var id : String,
        var host : String,
        countryL : String,
        countrysh : String,
        var flag : String,
        var game : String,
        var streaming : String,
        var log_type : String,
        var flag_int : Int,
        var stream_flag : Int,
        var game_flag : Int
) {
        var countryLong : String = countryL
        var countryShort : String = countrysh
}
