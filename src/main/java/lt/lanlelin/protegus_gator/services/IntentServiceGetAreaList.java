/*
 * Fetches the user's area list on the IntentService worker thread and broadcasts it locally on
 * "lt.protegus_gator.AREA_LIST". A successful API result carries the areas under "list", and an
 * API-level failure carries the logged-in flag under "error_not_logged_in" instead. HTTP failures
 * and exceptions send no broadcast, so receivers cannot rely on getting a reply.
 */
package lt.lanlelin.protegus_gator.services;

import android.app.IntentService;
import android.content.Intent;

import api.ApiClient;

import lt.lanlelin.protegus_gator.objects.simplejsonobjects.GetAreaListResult;

import retrofit2.Call;
import retrofit2.Response;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class IntentServiceGetAreaList extends IntentService {

    public IntentServiceGetAreaList() {
        super("IntentServiceGetAreaList");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            Response<GetAreaListResult> response = null;

            Call<GetAreaListResult> areaList = ApiClient.getInstance().getAreaList();

            try {
                response = areaList.execute();

                if (response.isSuccess()) {
                    GetAreaListResult result = response.body();

                    // A null body throws here and ends in the catch below, which sends no
                    // broadcast.
                    if(result.isSuccess()) {
                        Intent s = new Intent("lt.protegus_gator.AREA_LIST");
                        s.putExtra("list", result.getAreas());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(s);
                    } else {
                        Intent s = new Intent("lt.protegus_gator.AREA_LIST");
                        s.putExtra("error_not_logged_in", result.getLoggedIn());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(s);
                    }
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }
    }
}
