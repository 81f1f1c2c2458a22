/*
 * Reads heart-rate, resting heart-rate and step data from Health Connect and packages it, with a
 * French status line, into a HeartSnapshot. read() first checks the SDK status, then checks that
 * every permission in the permissions set is granted. Either failed check returns early with all
 * readings null and a status message saying why. Only when both pass does it run three record
 * queries: the heart queries over the last 24 hours and the step query since local midnight.
 */
package fr.tornezo.nutry.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

class HealthConnectReader(private val context: Context) {
    /**
     * read() calls containsAll on this set, so granting only some of these permissions still
     * returns no data.
     */
    val permissions = setOf(
        HealthPermission.getReadPermission(HeartRateRecord::class),
        HealthPermission.getReadPermission(RestingHeartRateRecord::class),
        HealthPermission.getReadPermission(StepsRecord::class),
    )

    fun availability(): Int = HealthConnectClient.getSdkStatus(context)

    suspend fun read(): HeartSnapshot {
        val availability = availability()
        if (availability != HealthConnectClient.SDK_AVAILABLE) {
            // Only the update-required status gets the install-or-update wording; every other
            // non-available status gets the generic message.
            val message = if (availability == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED) {
                "Health Connect doit être installé ou mis à jour sur cet appareil."
            } else {
                "Health Connect n’est pas disponible sur cet appareil."
            }
            return HeartSnapshot(null, null, null, message)
        }

        val client = HealthConnectClient.getOrCreate(context)
        val granted = client.permissionController.getGrantedPermissions()
        if (!granted.containsAll(permissions)) {
            return HeartSnapshot(
                beatsPerMinute = null,
                resting = null,
                stepsToday = null,
                status = "Autorisez Nutry dans Health Connect pour lire la fréquence cardiaque.",
            )
        }

        val end = Instant.now()
        // Heart queries use a rolling 24-hour window, not the calendar day used for steps.
        val start = end.minus(1, ChronoUnit.DAYS)
        val filter = TimeRangeFilter.between(start, end)
        // Takes the last sample of the last returned record, so the result depends on the order
        // readRecords returns them; it is null when there are no records or no samples.
        val heart = client.readRecords(ReadRecordsRequest(HeartRateRecord::class, filter))
            .records
            .lastOrNull()
            ?.samples
            ?.lastOrNull()
            ?.beatsPerMinute
        val resting = client.readRecords(ReadRecordsRequest(RestingHeartRateRecord::class, filter))
            .records
            .lastOrNull()
            ?.beatsPerMinute
        // "Today" starts at the device's local midnight.
        val dayStart = end.atZone(ZoneId.systemDefault()).truncatedTo(ChronoUnit.DAYS).toInstant()
        val dayFilter = TimeRangeFilter.between(dayStart, end)
        // The sum over an empty list is 0, so once permissions pass, stepsToday is never null.
        val steps = client.readRecords(ReadRecordsRequest(StepsRecord::class, dayFilter))
            .records
            .sumOf { it.count }
        // The "no recent reading" status depends only on the two heart values, not on steps.
        return HeartSnapshot(
            beatsPerMinute = heart,
            resting = resting,
            stepsToday = steps,
            status = if (heart == null && resting == null) "Aucune fréquence récente dans Health Connect." else "Lecture locale Health Connect.",
        )
    }
}
