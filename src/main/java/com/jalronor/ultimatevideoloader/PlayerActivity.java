/*
 * Plays one video URL handed over in intent extras, with a MediaController for seeking and
 * pausing, and offers sharing or opening the post link in a browser from the menu. The extras url,
 * feed_id, link and name are read once in onCreate, and link is kept in linkToShare for the menu
 * actions. An interstitial ad is shown, if one has loaded, when playback completes, when the user
 * pauses, and when the share chooser returns. Each closed, failed or abandoned ad triggers a new
 * request.
 */
package com.jalronor.ultimatevideoloader;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.jalronor.ultimatevideoloader.ui.CustomVideoView;

@SuppressWarnings("unused")
public class PlayerActivity extends AppCompatActivity {

    private CustomVideoView player;
    private String feedId;
    /**
     * The post link from the link extra; share sends it as plain text and openInBrowser opens it
     * with ACTION_VIEW.
     */
    private String linkToShare;
    private Menu menu;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Expects the extras written by MainActivity's playAction or playVideo; name becomes the
        // screen title.
        Bundle b = getIntent().getExtras();

        String url = b.getString("url");
        feedId = b.getString("feed_id");
        linkToShare = b.getString("link");
        String name = b.getString("name");

        setTitle(name);
        player = (CustomVideoView) findViewById(R.id.videoView);

        // The ad hooks in these listeners read mInterstitialAd, which configInterstitialAds
        // assigns at the end of onCreate; each shows an ad only once one has loaded.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }
        });

        player.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {
            @Override
            public void onPlay() {
                Log.d("video", "Play!");
            }

            @Override
            public void onPause() {
                Log.d("video", "Pause!");
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }
        });
        // The controller is anchored to the player and drives that same view.
        MediaController mc = new MediaController(this);
        mc.setAnchorView(player);
        mc.setMediaPlayer(player);
        Uri video = Uri.parse(url);
        // Setup and start sit inside the try, so any exception is only logged and onCreate goes on
        // to set up the ads.
        try {
            player.setMediaController(mc);
            player.setVideoURI(video);
            player.requestFocus();
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        configBanner();
        configInterstitialAds();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.player, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handle = true;
        // The action bar's home arrow, enabled in onCreate, finishes this screen and returns to
        // the previous one.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_share) {
            share();
        } else if (id == R.id.action_openInBrowser) {
            openInBrowser();
        } else {
            handle = super.onOptionsItemSelected(item);
        }
        return handle;
    }

    public void openInBrowser() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkToShare));
        startActivity(browserIntent);
    }


    public void download() {

    }

    public void showSnackbar(String msg) {
        ViewGroup viewGroup = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        Snackbar snackbar = Snackbar.make(
                viewGroup, msg, Snackbar.LENGTH_LONG)
                .setAction("Hide", null);
        snackbar.show();
    }

    /**
     * Shares the post link as plain text under a fixed subject through a chooser. Request code
     * 1010 lets onActivityResult show an ad when the chooser returns, and
     * FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET keeps the chosen target out of this task once the task
     * is reset.
     */
    public void share() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "#UltimateVideoLoader");
        shareIntent.putExtra(Intent.EXTRA_TEXT, linkToShare);
        startActivityForResult(Intent.createChooser(shareIntent, getResources().getText(R.string.share_title)), 1010);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from the share chooser, whatever its resultCode, shows a loaded interstitial;
        // other request codes do nothing.
        switch (requestCode) {
            case 1010:
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
        }
    }

    /**
     * Loads the banner from the layout; the emulator and the listed device get test ads.
     */
    private void configBanner() {
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        adRequestBuilder.addTestDevice("F3DD10F2D9586A78701FE87ADBA35849");
        mAdView.loadAd(adRequestBuilder.build());
    }

    private InterstitialAd mInterstitialAd;

    /**
     * Requests one ad now and another after each close, load failure or departure from the app, so
     * an ad is often ready at the next completion, pause or share.
     */
    private void configInterstitialAds() {
        String adsId = getResources().getString(R.string.interstitial_ad_unit_id);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(adsId);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                requestNewInterstitial();
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("D01B5A3BEE3FF03AE3983E55184A8E66").build();
        mInterstitialAd.loadAd(adRequest);
    }
}
