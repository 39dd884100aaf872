/*
 * One-shot CountDownTimer that MainActivity starts when the system bars reappear; onTick does
 * nothing and onFinish reapplies the immersive flags to the activity's decor view. MainActivity
 * passes 3000 for both duration and interval, so the flags return after about three seconds.
 */
package lt.lanlelin.protegus_gator.activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.View;

class UiVisibilityTimer extends CountDownTimer {
    final MainActivity owner;

    UiVisibilityTimer(MainActivity owner, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        Context appContext = this.owner.getApplicationContext();

        int flagsToSet = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE;

        // On API 34 and up the fullscreen flags are left out unless USE_FULL_SCREEN_INTENT is
        // granted, matching onCreate and its permission result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (appContext.checkSelfPermission(Manifest.permission.USE_FULL_SCREEN_INTENT) != PackageManager.PERMISSION_GRANTED) {
                flagsToSet = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE;
            }
        }

        this.owner.getWindow().getDecorView().setSystemUiVisibility(flagsToSet);
    }
}
