/*
 * Declares the Retrofit HTTP endpoints the app calls. Each method returns a Call that callers run
 * with execute() on a worker thread, as the services here do, and its body is parsed into the
 * matching result type. Paths that start with "/" resolve against the host root, while paths
 * without a leading slash, including the "v2/api" variants, resolve relative to the base URL path
 * under Retrofit's URL rules. Most reads are GETs with query parameters; the switch-status, bypass
 * and react calls are POSTs that put ids into the path.
 */
package lt.lanlelin.protegus_gator.requests;

import androidx.annotation.Keep;

import java.util.Map;

import lt.lanlelin.protegus_gator.objects.simplejsonobjects.AreaStatusChangeResult;
import lt.lanlelin.protegus_gator.objects.simplejsonobjects.AreaStatusResult;
import lt.lanlelin.protegus_gator.objects.simplejsonobjects.GetAreaListResult;
import lt.lanlelin.protegus_gator.objects.simplejsonobjects.GetSwitchListResult;
import lt.lanlelin.protegus_gator.objects.simplejsonobjects.PgmStatusResult;
import lt.lanlelin.protegus_gator.objects.simplejsonobjects.ReactResult;
import lt.lanlelin.protegus_gator.objects.simplejsonobjects.SetIdResult;
import lt.lanlelin.protegus_gator.objects.simplejsonobjects.SetSwitchStatusResult;
import lt.lanlelin.protegus_gator.objects.simplejsonobjects.SwitchIconsResult;
import lt.lanlelin.protegus_gator.objects.simplejsonobjects.SwitchStatusResult;
import lt.lanlelin.protegus_gator.objects.simplejsonobjects.SynchronizeShortcutsResult;
import lt.lanlelin.protegus_gator.objects.simplejsonobjects.TranslationResult;
import lt.lanlelin.protegus_gator.objects.simplejsonobjects.UpdatePushTokenResult;
import lt.lanlelin.protegus_gator.objects.simplejsonobjects.ZoneBypassResult;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

@Keep
public interface IRequestService {

    @GET("/api/get-area-status")
    Call<AreaStatusResult> getAreaStatus(@Query("area_id") String areaId);

    @GET("/api/get-pgm-status")
    Call<PgmStatusResult> getPgmStatus(@Query("pgm_id") String pgmId);

    @GET("v2/api/get-pgm-status")
    Call<PgmStatusResult> getPgmStatusV2(@Query("pgm_id") String pgmId);

    @GET("/api/set-area-status")
    Call<AreaStatusChangeResult> setAreaStatus(@Query("area_id") String areaId, @Query("pin") String pin, @Query("new_state") String newState);

    @GET("/api/get-area-list")
    Call<GetAreaListResult> getAreaList();

    @GET("/api/get-switch-pgm-list")
    Call<GetSwitchListResult> getSwitchList();

    @GET("v2/api/get-switch-pgm-list")
    Call<GetSwitchListResult> getSwitchListV2();

    /**
     * For an array argument, Retrofit repeats the query name once per element, so {3, 7} becomes
     * numbers[]=3&numbers[]=7.
     */
    @GET("/api/get-switch-icons")
    Call<SwitchIconsResult> getSwitchIcons(@Query("numbers[]") int[] numbers);

    @GET("v2/api/get-switch-icons")
    Call<SwitchIconsResult> getSwitchIconsV2(@Query("numbers[]") int[] numbers);

    @GET("/api/get-switch-status")
    Call<SwitchStatusResult> getSwitchStatus(@Query("item_id") String id);

    @GET("v2/api/get-switch-status")
    Call<SwitchStatusResult> getSwitchStatusV2(@Query("item_id") String id);

    /**
     * With encoded = true, apiUrl goes into the path without percent-encoding, so a value
     * containing slashes expands into several path segments; Retrofit leaves a null Integer query
     * value out of the URL.
     */
    @POST("/system/view/{systemObj}/pgm/status")
    Call<SetSwitchStatusResult> setSwitchStatus(@Path(value = "systemObj",encoded = true) String apiUrl, @Query("id") Integer pgmId, @Query("state") Integer pgmState);

    @POST("v2/api/system/view/{systemObj}/pgm/status")
    Call<SetSwitchStatusResult> setSwitchStatusV2(@Path(value = "systemObj",encoded = true) String apiUrl, @Query("id") Integer pgmId, @Query("state") Integer pgmState);


    @FormUrlEncoded
    @POST("system/view/{systemObj}/area/bypass-zones")
    Call<ZoneBypassResult> bypassZones(@Path(value = "systemObj",encoded = true) Integer systemId, @Query("bypass_area_id") Integer areaId, @Query("pin_bypass") String areaPin, @FieldMap Map<String,String> zoneIds);

    /**
     * Both ids are substituted straight into the path, with each Integer converted by toString.
     */
    @POST("system/view/{systemObj}/react/{areaObj}")
    Call<ReactResult> react(@Path(value = "systemObj",encoded = true) Integer systemId, @Path(value = "areaObj",encoded = true) Integer areaId);

    @GET("/api/sync-shortcuts")
    Call<SynchronizeShortcutsResult> synchronizeShortcuts(@Query("shortcuts[]") String[] shortcuts, @Query("device_id") String deviceId);

    /**
     * The fixed query pairs written into the path string are sent together with the two token
     * parameters that Retrofit appends.
     */
    @GET("api/notifications/update-token?device_type=android&version=3")
    Call<UpdatePushTokenResult> updatePushToken(@Query("device_token") String deviceToken, @Query("device_old_token") String deviceOldToken);

    @GET("v2/api/update-token?device_type=android&version=3")
    Call<UpdatePushTokenResult> updatePushTokenAngular(@Query("device_token") String deviceToken, @Query("device_old_token") String deviceOldToken);

    @GET("api/set-id")
    Call<SetIdResult> setDeviceId(@Query("device_id") String deviceId, @Query("parameters[]") String[] parameters);

    /**
     * This shares its path with getMultiTranslations; this form sends key=value, while the multi
     * form repeats key[] once per array element.
     */
    @GET("api/get-translation")
    Call<TranslationResult> getSingleTranslation(@Query("key") String key);

    @GET("api/get-translation")
    Call<TranslationResult> getMultiTranslations(@Query("key[]") String[] keys);

}
