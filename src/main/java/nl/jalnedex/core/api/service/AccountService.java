/*
 * Declares the account endpoints of the server API as a Retrofit 1 interface, and Retrofit builds
 * the implementation at runtime. Every method returns void and takes a CancelableCallback last, so
 * each call returns at once and the parsed response or the error arrives later through that
 * callback. Login, Aanmelden and the Facebook and Google+ connections answer with a LoginModel;
 * the rest cover account status, statistics, inschrijving lookups and profile updates. @Field
 * values go in a form-encoded body and @Query values are appended to the URL.
 */
package nl.jalnedex.core.api.service;

import java.util.Date;
import java.util.List;

import nl.jalnedex.core.activity.Inschrijving;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.AccountStatusModel;
import nl.sybelix.common.api.models.FacebookConnectionModel;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.api.models.InschrijvingenModel;
import nl.sybelix.common.api.models.LoginModel;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel;
import nl.sybelix.common.api.models.UserProfileUpdate;

import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface AccountService {
    /**
     * Form-encoded, so the username and password travel in the POST body rather than in the URL.
     */
    @FormUrlEncoded
    @POST("/android/login")
    void Login(@Field("username") String username, @Field("password") String password, CancelableCallback<LoginModel> callback);

    /**
     * Only email and password go in the form body, and the username argument is sent under the
     * field name email. The name and the two flags are added to the URL as query parameters.
     */
    @FormUrlEncoded
    @POST("/android/aanmelden")
    void Aanmelden(@Field("email") String username, @Field("password") String password, @Query("name") String name, @Query("nieuwsbrief") boolean nieuwsbrief, @Query("doNotCreateDuplicateAccount") boolean doNotCreateDuplicateAccount, CancelableCallback<LoginModel> callback);

    @FormUrlEncoded
    @POST("/android/connectfacebook")
    void ConnectFacebook(@Field("accessToken") String accessToken, CancelableCallback<LoginModel> callback);

    /**
     * Same shape as ConnectFacebook: the token is posted as a form field and the answer is parsed
     * into a LoginModel.
     */
    @FormUrlEncoded
    @POST("/android/ConnectGooglePlus")
    void ConnectGooglePlus(@Field("accessToken") String accessToken, CancelableCallback<LoginModel> callback);

    @POST("/android/EnableFreePlus")
    void EnableFreePlus(CancelableCallback<AccountStatusModel> callback);

    @GET("/android/GetMyGear")
    void GetMyGear(CancelableCallback<Object> callback);

    @GET("/android/GetGeplandeTijden")
    void GetGeplandeTijden(CancelableCallback<StatistiekenVoorGebruikerModel> callback);

    @GET("/android/GetTijdenVrienden")
    void GetTijdenVrienden(CancelableCallback<StatistiekenVoorGebruikerModel> callback);

    /**
     * Retrofit 1 leaves out any query parameter whose value is null, so passing null for a bound
     * drops that filter. A Date is sent as the text of its toString form.
     */
    @GET("/android/ZoekMijnTijden")
    void ZoekMijnTijden(@Query("afstandMin") Integer afstandMin, @Query("afstandMax") Integer afstandMax, @Query("datumMin") Date datumMin, @Query("datumMax") Date datumMax, CancelableCallback<StatistiekenVoorGebruikerModel> callback);

    /**
     * Shares its path with GetGroepsTrainingInschrijving. Because null arguments are skipped, the
     * caller chooses which of the four ids reach the server by filling in only those.
     */
    @GET("/android/getinschrijvingdetails")
    void GetInschrijving(@Query("id") Integer id, @Query("trainingId") Integer trainingId, @Query("parcoursId") Integer parcoursId, @Query("tijdId") Integer tijdId, CancelableCallback<Inschrijving> callback);

    @GET("/android/getinschrijvingdetails")
    void GetGroepsTrainingInschrijving(@Query("loopgroepTrainingId") Integer loopgroepTrainingId, CancelableCallback<Inschrijving> callback);

    @GET("/android/GetMijnIntervaltrainingen")
    void GetMijnTrainingen(CancelableCallback<InschrijvingenModel> callback);

    @GET("/android/GetMijnRoutes")
    void GetMijnRoutes(CancelableCallback<InschrijvingenModel> callback);

    @GET("/android/accountstatus")
    void GetAccountStatus(CancelableCallback<AccountStatusModel> callback);

    @GET("/android/statistiekenvoorgebruiker")
    void GetProfiel(CancelableCallback<StatistiekenVoorGebruikerModel> callback);

    /**
     * Calls the same path as GetProfiel with a fixed v=2 query added, and both parse the answer
     * into StatistiekenVoorGebruikerModel.
     */
    @GET("/android/statistiekenvoorgebruiker?v=2")
    void GetProfielv2(CancelableCallback<StatistiekenVoorGebruikerModel> callback);

    /**
     * The whole list is serialized into one request body.
     */
    @POST("/android/UpdateUserProfile")
    void UpdateUserProfile(@Body List<UserProfileUpdate> params, CancelableCallback<GenericModel> callback);

    @GET("/android/IsValidFacebookConnection")
    void IsValidFacebookConnection(CancelableCallback<FacebookConnectionModel> callback);

    @GET("/android/IsValidTwitterConnection")
    void IsValidTwitterConnection(CancelableCallback<GenericModel> callback);

    @GET("/android/AccountStatus")
    public void AccountStatus(CancelableCallback<AccountStatusModel> callback);

    @POST("/android/IsGebruikersnaamBeschikbaar")
    void IsGebruikersnaamBeschikbaar(@Query("username") String username, CancelableCallback<AccountStatusModel> callback);
}
