/*
 * Shows an AdMob banner with a close button in a horizontal container added to a host layout,
 * unless state saved in SharedPreferences says ads are held off. checkStateAdMob runs from the
 * constructor and from resume(). It reads a deadline and a run counter, lowers the counter while
 * it is nonzero, and otherwise builds the container, button, banner and rewarded-video instance
 * once the deadline has passed. The button opens a dialog: accepting loads a rewarded video that
 * plays as soon as it loads and, on reward, holds the banner off for the long period, while
 * declining holds it off for the short period. disableAdMobBanner stores the new deadline, sets
 * the counter to zero and removes the shown views.
 */
package com.lordeto.soundanalyzer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.Date;

public class AdMobService {
    /**
     * Flag values passed to disableAdMobBanner to choose the short or the long hold-off period.
     */
    public static final boolean SHORT_TIME = false;
    public static final boolean LONG_TIME = true;

    /**
     * 10 * 60 * 1000 = 600000 ms, ten minutes.
     */
    public static final long TIME_SHORT_DISABLE_ADMOB_MS = 10 * 60 * 1000 ;
    /**
     * 60 * 60 * 24 * 2 * 1000 = 172800000 ms, which still fits in int before widening to long.
     */
    public static final long TIME_LONG_DISABLE_ADMOB_MS = 60 * 60 * 24 * 2 * 1000; // 2 дня
    /**
     * Counter value written when ads are disabled; zero means the time check alone decides whether
     * the banner shows.
     */
    public static final long RUN_DISABLE_ADMOB = 0;

    public static final long DATE_MIN_IN_MS = 60 * 1000;
    public static final long DATE_DAY_IN_MS = 24 * 60 * 60 * 1000;
    /**
     * Preferences file holding the deadline (epoch ms) and the counter under the two keys below.
     */
    public static final String AD_MOB_PREFERENCES = "ad_mob_preferences";
    public static final String TIME_PERMIT_BANNER = "time_permit_banner";
    public static final String RUNS_PERMIT_BANNER = "runs_permit_banner";

    Context context;
    private LinearLayout parentLayout;
    private AdRequest mAdRequest;
    private LinearLayout containerLayout;
    private AdView banner;
    //Кнопка отключения рекламы
    private Button btnDisableAd;
    //Rewared video
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Rewarded video is loaded only from the dialog's positive button, so it is shown the moment
     * it finishes loading.
     */
    private RewardedVideoAdListener rewardedVideoAdListener = new RewardedVideoAdListener() {
        @Override
        public void onRewardedVideoAdLoaded() {
            if (rewardedVideoAd.isLoaded()) {
                rewardedVideoAd.show();
            }
        }

        @Override
        public void onRewardedVideoAdOpened() {

        }

        @Override
        public void onRewardedVideoStarted() {

        }

        @Override
        public void onRewardedVideoAdClosed() {

        }

        @Override
        public void onRewarded(RewardItem rewardItem) {
            // Granting the reward holds the banner off for two days and tears down the visible
            // container.
            disableAdMobBanner(LONG_TIME);
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {

        }

        // On a failed load nothing changes, so the banner stays up.
        @Override
        public void onRewardedVideoAdFailedToLoad(int i) {

        }

        @Override
        public void onRewardedVideoCompleted() {

        }
    };
    //Преференсы для показа рекламы
    private SharedPreferences adMobShared;

    /**
     * checkStateAdMob assigns adMobShared, so it must run here before any call to
     * disableAdMobBanner, which uses it unguarded.
     */
    public AdMobService(Context context, LinearLayout parentLayout) {
            this.context=context;
        this.parentLayout = parentLayout;
        this.banner = null;
        this.containerLayout = null;
        //Инициализация работы рекламы
        checkStateAdMob();

    }


    //========================================ACCEPT REWARDED VIDEO==============================
    private void acceptRevardVideoDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        //Диалог
        adb.setTitle(context.getResources().getString(R.string.dialogRevardedVideoHeader));
        adb.setMessage(context.getResources().getString(R.string.dialogRevardedVideoText));
        adb.setPositiveButton(context.getResources().getString(R.string.btnStartRevardedVideo), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // rewardedVideoAd and mAdRequest are set in the same branch that creates the
                // button opening this dialog, so they exist by the time this runs.
                loadRewardVideo();
                Toast toast = Toast.makeText(context, context.getResources().getString(R.string.toastWaitLoadedVideo), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
        adb.setNegativeButton(context.getResources().getString(R.string.btnCancelRevardedVideo), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Declining holds the banner off for ten minutes.
                disableAdMobBanner(SHORT_TIME);
            }
        });
        adb.show();
    }

    //=======================================DISABLE AD MOB======================================
    public void disableAdMobBanner(boolean longTime){
        // Deadline = now + period, e.g. now + 600000 for the short case; checkStateAdMob shows the
        // banner again only once the current time exceeds it.
        Date newDate = new Date();
        long newDateLong;
        if(longTime){
            newDateLong = newDate.getTime() + TIME_LONG_DISABLE_ADMOB_MS;
        } else {
            newDateLong = newDate.getTime() + TIME_SHORT_DISABLE_ADMOB_MS;
        }

        adMobShared.edit().putLong(TIME_PERMIT_BANNER, newDateLong).apply();
        // Counter is reset to zero so that, after the deadline, the banner returns without skipped
        // runs.
        adMobShared.edit().putLong(RUNS_PERMIT_BANNER, RUN_DISABLE_ADMOB).apply();
        // Teardown runs only if a container is showing; nulling the fields lets the next
        // checkStateAdMob rebuild everything.
        if(containerLayout!=null) {
            containerLayout.removeAllViews();
            if (parentLayout!=null) parentLayout.removeView(containerLayout);
            containerLayout = null;
            if (banner!=null) banner.destroy();
            banner=null;
        }
    }

    //Загрузка rewared video
    private void loadRewardVideo(){
        // The result arrives asynchronously in rewardedVideoAdListener, which shows the video or
        // does nothing on failure.
        String appId = context.getString(R.string.admob_revard_video_id);
        rewardedVideoAd.loadAd(appId,
                mAdRequest);
    }

    public void resume() {
        // Re-checking on resume lets the banner reappear once the deadline passes while the host
        // is still alive.
        checkStateAdMob();
        if (banner!=null) {
                banner.resume();
        }

        if (rewardedVideoAd!=null) {
            rewardedVideoAd.resume(context);
        }
    }

    public void pause() {
        if (banner != null) {
            banner.pause();
        }

        if (rewardedVideoAd!=null) {
            rewardedVideoAd.pause(context);
        }
    }

    public void destroy() {
        if (banner!=null) {
            banner.destroy();
        }

        if (rewardedVideoAd!=null) {
            rewardedVideoAd.destroy(context);
        }
    }

    private void checkStateAdMob(){

        // Preferences are fetched on every check, which also keeps adMobShared set for
        // disableAdMobBanner.
        adMobShared = context.getSharedPreferences(AD_MOB_PREFERENCES, Context.MODE_PRIVATE);


        //Получаю время прямит и количество разрешенных запусков
        long timePermitBanner = adMobShared.getLong(TIME_PERMIT_BANNER, 0);
        // Both values default to 0 when absent, so on first use the counter is 0 and deadline 0 is
        // less than now, and the banner is shown.
        long runsPermitBanner = adMobShared.getLong(RUNS_PERMIT_BANNER, 0);

        //Если баннер еще не загружен тогда
        if(banner==null || containerLayout==null) {
            Date date = new Date();
            long dateLong = date.getTime();
        //Если время прошло, показываю баннер
            if (parentLayout!=null){
                //Если есть разрешенные запуски то отнимаю один запуск и ничего не показываю
                if (runsPermitBanner == 0 ) {
                   //иначе проверяю время
                    if (timePermitBanner < dateLong) {

                        //-----------------------------Создаю контейнер----------------------
                        if(parentLayout!=null) {
                            // Create param for container layout
                            containerLayout= new LinearLayout(context);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);

                            containerLayout.setOrientation(LinearLayout.HORIZONTAL);
                            // Container is attached before its children, with wrap_content in both
                            // directions.
                            parentLayout.addView(containerLayout, params);
                        }

                        //-----------------------------Кнопка отключения рекламы-------------
                        btnDisableAd = new Button(context);
                        btnDisableAd.setText(context.getResources().getString(R.string.btnCloseAdText));

                        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        btnParams.gravity = Gravity.CENTER;
                        btnParams.topMargin = 5;
                        btnParams.bottomMargin = 5;
                        btnParams.leftMargin = 20;
                        btnParams.rightMargin = 20;

                        btnDisableAd.setLayoutParams(btnParams);
                        btnDisableAd.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                acceptRevardVideoDialog();
                            }
                        });

                        //--------------------------------ADMOB--------------------------------
                        //--------------------------------REWARED VIDEO--------------------------------
                        MobileAds.initialize(context,
                                context.getString(R.string.admob_app_id));
                        // A rewarded instance is fetched and wired to the listener each time a
                        // banner is built.
                        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
                        rewardedVideoAd.setRewardedVideoAdListener(rewardedVideoAdListener);
                        mAdRequest = new AdRequest.Builder().build();

                        banner = new AdView(context);
                        banner.setAdSize(AdSize.BANNER);
                        banner.setAdUnitId(context.getResources().getString(R.string.admob_banner_ad_unit_id));
                        banner.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                // Null checks matter because the container may have been torn down
                                // by disableAdMobBanner before the ad finished loading.
                                if (containerLayout != null && btnDisableAd!=null){
                                    containerLayout.addView(btnDisableAd);
                                }
                            }
                        });
                        //-----------------------------Размещение контейнера----------------------
                        LinearLayout.LayoutParams paramsAdView = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        paramsAdView.gravity=Gravity.CENTER;
                        paramsAdView.topMargin = 5;
                        paramsAdView.bottomMargin = 5;
                        paramsAdView.leftMargin = 20;
                        paramsAdView.rightMargin = 20;
                        // Banner is added first, so the later button sits to its right in the
                        // horizontal row.
                        containerLayout.addView(banner, paramsAdView);

                        // Fresh request for the banner; mAdRequest is kept for the rewarded video.
                        AdRequest adRequest = new AdRequest.Builder().build();
                        banner.loadAd(adRequest);

                    }
                } else {
                    // Writes the lowered counter; the banner stays hidden for this run.
                    if (parentLayout!=null) adMobShared.edit().putLong(RUNS_PERMIT_BANNER, runsPermitBanner - 1).apply();
                }

            }
        }
    }
}
