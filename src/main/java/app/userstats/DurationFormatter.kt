/*
 * Turns the span between two dates into an hours-and-minutes string, leaving out any unit that is
 * zero.
 */
package app.userstats

import java.sql.Date

object DurationFormatter {
fun formatDuration(startDate: Date, endDate: Date): String
{
    val timeDifference = endDate.time - startDate.time

    val différenceInHours = timeDifference / (1000 * 60 * 60)

    // For 5,400,000 ms the hours are 1 and the 1,800,000 ms remainder gives 30 minutes, producing
    // "1 hours 30 minutes".
    val différenceInMinutes = (timeDifference % (1000 * 60 * 60)) / (1000 * 60)

    var formattedString = ""

    if (différenceInHours != 0L)
    {

        formattedString += String.format("%d hours ", différenceInHours)
    }

    if (différenceInMinutes != 0L)
    {

        formattedString += String.format("%d minutes", différenceInMinutes)
    }

    return formattedString
}
}
