package adapters

import app.model.PlaceFeed
import app.model.StationaryFeed
import app.model.StatusFeed
import app.model.TripFeed

/**
 * Only onFeedGroupSelected and onFeedItemSelected must be implemented; the others default to
 * no-ops.
 */
interface FeedActions {
  fun onGroupDeleted() {}
  fun onFeedGroupSelected(feedGroup: StationaryFeed)
  fun onFeedPlaceSelected(feedPlace: PlaceFeed) {}
  fun onFeedStatusSelected(feedStatus: StatusFeed) {}
  fun onFeedItemSelected(feedItem: TripFeed)
  fun onMemberRemoved() {}
}
