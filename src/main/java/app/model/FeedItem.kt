/*
 * One feed entry: a timestamp plus optional trip, place, status and stationary payloads, each null
 * when its key is missing.
 */
package app.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class FeedItem {
	
	@Expose
	@SerializedName("feed_time")
	var feedTime: Long? = null
	
	@Expose
	@SerializedName("feed_trip")
	val feedTrip: TripFeed? = null
	
	@Expose
	@SerializedName("feed_place")
	val feedPlace: PlaceFeed? = null
	
	@Expose
	@SerializedName("feed_status")
	val feedStatus: StatusFeed? = null
	
	@Expose
	@SerializedName("feed_stationary")
	val feedStationary: StationaryFeed? = null
	
	/**
	 * Mutable and carrying no JSON annotations, unlike the other fields.
	 */
	var user: User? = null
}
