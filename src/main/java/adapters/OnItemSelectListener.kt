/*
 * Single callback receiving the Country chosen by a selection.
 */
package adapters

import app.userstats.Country

interface OnItemSelectListener{
    fun onItemSelected(country: Country)

}
