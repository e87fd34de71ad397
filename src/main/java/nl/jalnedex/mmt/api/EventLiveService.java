/*
 * Declares the Retrofit calls for the live API, which MmtRetrofitApiClient builds on its own
 * adapter and host. It covers result lookups, leaderboards, participant positions, participant
 * search and follow or unfollow, each asynchronous through a CancelableCallback. The event id
 * always goes in the path. MmtRequestInterceptor also adds it as an eventId query parameter when
 * the application is still reachable.
 */
package nl.jalnedex.mmt.api;

import java.util.List;
import java.util.Set;

import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.Event.leaderboards.GetLeaderboardListResponse;
import nl.sybelix.common.api.models.Event.leaderboards.GetLeaderboardResponse;
import nl.sybelix.common.api.models.Event.livenew.FindParticipantsResponse;
import nl.sybelix.common.api.models.Event.livenew.FollowRequest;
import nl.sybelix.common.api.models.Event.livenew.GetPositionResponse;
import nl.sybelix.common.api.models.Event.results.GetOverallResultsResponse;
import nl.sybelix.common.api.models.Event.results.GetPersonalResultsResponse;
import nl.sybelix.common.api.models.Event.results.GetSearchResultsResponse;
import nl.sybelix.common.api.models.GenericModel;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

// Live interface that uses the endpoints on the LIVE API site.
public interface EventLiveService {
	@GET("/api/v1/results/{eventId}/overall")
	void getResults(@Path("eventId") int eventId, final CancelableCallback<GetOverallResultsResponse> callback);
	
	/**
	 * Retrofit repeats the id parameter once per element, so {"a","b"} becomes ?id=a&id=b. Because
	 * it is a Set, duplicates are already gone.
	 */
	@GET("/api/v1/results/{eventId}/find/externalIds")
	void getResultsByExternalId(@Path("eventId") int eventId, @Query("id") Set<String> externalId, final CancelableCallback<GetPersonalResultsResponse> callback);

	/**
	 * A List keeps order and duplicates: ["x","x"] sends chipcodes=x twice.
	 */
	@GET("/api/v1/results/{eventId}/find/chipcodes")
	void getResultByChipcode(@Path("eventId") int eventId, @Query("chipcodes") List<String> chipcode, final CancelableCallback<GetSearchResultsResponse> callback);

	/**
	 * The single q value can be a name or a bib number, and Retrofit URL-encodes it.
	 */
	@GET("/api/v1/results/{eventId}/search")
	void getResultsByNameOrBib(@Path("eventId") int eventId, @Query("q") String query, final CancelableCallback<GetSearchResultsResponse> callback);

	@GET("/api/v1/leaderboard/list/{eventId}")
	void getLeaderboardList(@Path("eventId") int eventId,  final CancelableCallback<GetLeaderboardListResponse> callback);
	
	/**
	 * Both ids go in the path; the leaderboard id is a long while the event id stays an int.
	 */
	@GET("/api/v1/leaderboard/merged/{eventId}/definition/{leaderboardId}")
	void getLeaderboard(@Path("eventId") int eventId,  @Path("leaderboardId") long leaderboardId, final CancelableCallback<GetLeaderboardResponse> callback);

	/**
	 * Each race code is repeated as its own cc parameter, while all start times travel together in
	 * the single t string.
	 */
	@GET("/api/v1/position/{eventId}")
	void GetParticipantPositions(@Path("eventId") int eventId,@Query("cc") List<String> raceCodes, @Query("t") String raceStartTimes, final CancelableCallback<GetPositionResponse> getAppSetupCallback);
	
	@GET("/api/v1/participants/{eventId}")
	void FindParticipants(@Path("eventId")  int eventId, @Query("q") String queryText,final CancelableCallback<FindParticipantsResponse> callback);

	/**
	 * Follow and Unfollow both send a FollowRequest body (OkHttp sends no POST without one); the
	 * participant is identified by the path.
	 */
	@POST("/api/v1/participants/{eventId}/follow/{externalId}")
	void Follow(@Path("eventId") int eventId, @Path("externalId") String externalId, @Body FollowRequest request, final CancelableCallback<GenericModel> callback);

	/**
	 * Unfollow mirrors Follow, with the same path shape, body type and GenericModel reply.
	 */
	@POST("/api/v1/participants/{eventId}/unfollow/{externalId}")
	void Unfollow(@Path("eventId") int eventId, @Path("externalId") String externalId, @Body FollowRequest request, final CancelableCallback<GenericModel> callback);

}
