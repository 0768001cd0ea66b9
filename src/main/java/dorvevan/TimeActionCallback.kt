/*
 * Declares no members; TimeSlotAdapter's constructor requires an instance of it.
 */
package dorvevan

interface TimeActionCallback
