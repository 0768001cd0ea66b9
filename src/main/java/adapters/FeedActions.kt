package adapters

import app.model.PlaceFeed
import app.model.StationaryFeed
import app.model.StatusFeed
import app.model.TripFeed

/**
 * Only onFeedStationarySelected and onFeedTripSelected must be implemented; the others default to
 * no-ops.
 */
interface FeedActions {
  fun onGroupDeleted() {}
  fun onFeedStationarySelected(feedStationary: StationaryFeed)
  fun onFeedPlaceSelected(feedPlace: PlaceFeed) {}
  fun onFeedStatusSelected(feedStatus: StatusFeed) {}
  fun onFeedTripSelected(feedTrip: TripFeed)
  fun onMemberRemoved() {}
}
