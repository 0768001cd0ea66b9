/*
 * PlaceAdapter calls onPlaceSelected with the Place whose row was clicked.
 */
package adapters

import app.model.Place

interface PlaceActions {
  fun onPlaceSelected(place: Place)
}
