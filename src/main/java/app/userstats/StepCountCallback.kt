/*
 * Receives a step count, which is -1 when no count could be read.
 */
package app.userstats

interface StepCountCallback
{
    fun onStepsCounted(numOfSteps: Int)
}
