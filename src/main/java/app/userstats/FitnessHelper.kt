/*
 * Works with Google Fit for step counting. subscribeToStepCount asks for read access or, once
 * access is granted, starts recording cumulative steps, and unsubscribeFromStepCount stops the
 * recording. queryWalkingSteps sums step deltas since the walking_trip_started_time preference and
 * reports the total through a StepCountCallback. It reports -1 when no trip start is stored, no
 * account is signed in or the read fails. The subscription must be active for Google Fit to have
 * recorded steps to read.
 */
package app.userstats

import android.app.Activity
import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.Bucket
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.request.DataReadRequest
import utilities.getPreferenceTyped
import java.util.concurrent.TimeUnit

object FitnessHelper {
fun subscribeToStepCount(context: Context)
{
    val fitnessOptionsHelperMeters = FitnessOptions.builder()
            .addDataType(DataType.TYPE_STEP_COUNT_CUMULATIVE, FitnessOptions.ACCESS_READ)
            .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
            .build()

    val googleSignInAccount = GoogleSignIn.getLastSignedInAccount(context)

    // Without access, only an Activity can start the permission request and a plain Context does
    // nothing; the result comes back to the Activity with request code 4001.
    if (!GoogleSignIn.hasPermissions(googleSignInAccount, fitnessOptionsHelperMeters))
    {

        if (context is Activity)
        {

            GoogleSignIn.requestPermissions(context, 4001, GoogleSignIn.getLastSignedInAccount(context),
                    fitnessOptionsHelperMeters)
        }
    }
    else
    {

        GoogleSignIn.getLastSignedInAccount(context)?.let { googleSignInAccount ->

            Fitness.getRecordingClient(context, googleSignInAccount)

                    .subscribe(DataType.TYPE_STEP_COUNT_CUMULATIVE)
        }
    }
}

fun queryWalkingSteps(context: Context, pedometerAction: StepCountCallback)
{
    val walkingTripStartedTime = context.getPreferenceTyped("walking_trip_started_time", Long::class, false, 0, -1L) as Long

    val endTime = System.currentTimeMillis()

    // A stored value of -1 means no trip start, so the callback gets -1 at once and no read is
    // made.
    if (walkingTripStartedTime == -1L)
    {

        pedometerAction.onStepsCounted(-1)

        return
    }

    // Aggregated step deltas come from the derived estimated_steps stream of Google Play services.
    val dataSource = DataSource.Builder()

            .setDataType(DataType.TYPE_STEP_COUNT_DELTA)

            .setType(DataSource.TYPE_DERIVED)

            .setStreamName("estimated_steps")

            .setAppPackageName("com.google.android.gms")

            .build()

    // The time range is split into hourly buckets, so a 2.5-hour walk gives three buckets, and all
    // of them are summed below.
    val readRequest =

            DataReadRequest.Builder().aggregate(dataSource, DataType.AGGREGATE_STEP_COUNT_DELTA)

                    .bucketByTime(1, TimeUnit.HOURS)

                    .setTimeRange(walkingTripStartedTime, endTime, TimeUnit.MILLISECONDS)

                    .build()

    val googleSignInAccount = GoogleSignIn.getLastSignedInAccount(context)

    // With no signed-in account the task stays null, which is reported as -1 further down.
    val readRequestTask = googleSignInAccount?.let { googleSignInAccount ->

        Fitness.getHistoryClient(context, googleSignInAccount).readData(readRequest)
    }

    if (readRequestTask != null)
    {

        readRequestTask.addOnCompleteListener {

            // A failed read counts as no count, like a missing account.
            if (!it.isSuccessful) return@addOnCompleteListener pedometerAction.onStepsCounted(-1)

            var totalSteps = 0

            val buckets: MutableList<Bucket> = it.result!!.getBuckets()!!

            // Aggregated reads return their data in buckets; the else branch sums unbucketed data
            // sets when no buckets come back.
            if (buckets.size > 0)
            {
                for (bucket: Bucket in it.result!!.getBuckets())
                {

                    var dataSets = bucket.getDataSets()

                    for (dataSet: DataSet in dataSets)
                    {

                        var dataPoints = dataSet.getDataPoints()

                        for (dp: DataPoint in dataPoints)
                        {

                            var fields = dp.dataType.getFields()

                            for (field: Field in fields)
                            {

                                var value = dp.getValue(field)

                                // Every field value of every data point is added as an int, so
                                // step deltas across all buckets add up to the trip total.
                                totalSteps += value.asInt()
                            }
                        }
                    }
                }
            }
            else if (it.result!!.getDataSets().size > 0)
            {
                for (dataSet: DataSet in it.result!!.getDataSets())
                {

                    var dataPoints = dataSet.getDataPoints()

                    for (dp: DataPoint in dataPoints)
                    {

                        var fields = dp.dataType.getFields()

                        for (field: Field in fields)
                        {

                            var value = dp.getValue(field)

                            totalSteps += value.asInt()
                        }
                    }
                }
            }

            // The callback runs once per read, on the main thread, after all buckets are summed.
            pedometerAction.onStepsCounted(totalSteps)
        }
    }

    if (readRequestTask == null)
    {

        pedometerAction.onStepsCounted(-1)
    }
}

/**
 * Stops recording cumulative steps, and does nothing when no account is signed in.
 */
fun unsubscribeFromStepCount(context: Context)
{
    val googleSignInAccount = GoogleSignIn.getLastSignedInAccount(context)

    googleSignInAccount?.let {googleSignInAccount ->
        Fitness.getRecordingClient(context, googleSignInAccount)
                .unsubscribe(DataType.TYPE_STEP_COUNT_CUMULATIVE)
    }
}
}
