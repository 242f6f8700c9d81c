/*
 * Takes a pasted post URL, pulls a post id out of it, asks PostApiManager for that post, and then
 * lets the user either store the video as a download record in Realm or play it straight away. The
 * fetched JSON is kept in postJson between the onFinish callback and the confirm dialog's buttons,
 * so insert and playVideo only work after a fetch has succeeded. The list shows every stored Video
 * newest first. Tapping a row opens a dialog whose choices depend on the record's status string.
 * Status changes are written through DataBaseManager, and download control goes through DLManager
 * keyed by the video's source URL. Banner and interstitial ads are set up once in onCreate, and
 * the interstitial requests a new ad after every close, failure or exit.
 */
package com.jalronor.ultimatevideoloader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import cn.aigestudio.downloader.bizs.DLManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.jalronor.ultimatevideoloader.adapter.DownloadArrayAdapter;
import com.jalronor.ultimatevideoloader.api.PostApiManager;
import com.jalronor.ultimatevideoloader.model.Video;
import com.jalronor.ultimatevideoloader.service.DataBaseManager;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.Date;
import java.util.Set;

import org.codechimp.apprater.AppRater;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements PostApiManager.OnPostApiManagerListener {
    /**
     * Rebuilt from scratch by refreshListView; insert instead keeps the current adapter and swaps
     * its data.
     */
    private DownloadArrayAdapter mAdapter;
    private ProgressDialog progress;
    private AdView mAdView;

    private EditText editTextUrl;
    private Button button;
    private ListView listView;
    /**
     * The last post returned by PostApiManager, set in onFinish and read by the confirm dialog's
     * Download and Play Video choices; it is null until a first fetch succeeds.
     */
    private JSONObject postJson;

    @Override
    protected void onResume() {
        super.onResume();
        // The first-start check runs on every resume; the stored flag, not this call site, limits
        // the intro to a single showing.
        showIntro();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        AppRater.app_launched(this);

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(config);

        mAdView = (AdView) findViewById(R.id.adView);
        editTextUrl = (EditText) findViewById(R.id.editText_url);
        button = (Button) findViewById(R.id.button_download);
        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int i, long l) {
                // Rows map one to one onto the adapter's items, so position i gives the stored
                // Video whose status picks the dialog.
                Video video = (Video) mAdapter.getItem(i);
                handleAction(video);
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchPost();

            }
        });
        refreshListView();

        // configInterstitialAds assigns mInterstitialAd, which insert reads, so it has to run here
        // before any download can be confirmed.
        configBanner();
        configInterstitialAds();
    }

    /**
     * Reads the default shared preferences off the main thread. When the firstStart flag is
     * missing or true, it opens MyIntro and then stores false, so later resumes skip the intro;
     * the Help menu item opens the intro regardless of the flag.
     */
    private void showIntro() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this.getBaseContext());
                boolean isFirstStart = prefs.getBoolean("firstStart", true);
                if (isFirstStart) {
                    Intent i = new Intent(MainActivity.this, MyIntro.class);
                    startActivity(i);

                    SharedPreferences.Editor e = prefs.edit();
                    e.putBoolean("firstStart", false);
                    e.apply();
                }
            }
        });
        t.start();
    }

    /**
     * Chooses the dialog by the record's status, compared without case: finish leads to
     * Play/Delete, downloading to Pause/Delete, and error, pause, resume or stop to Resume/Delete.
     * Any other value, such as the download status written by insert and downloadAction, opens no
     * dialog.
     */
    private void handleAction(final Video video) {
        if (video.getStatus().equalsIgnoreCase("finish")) {
            finishAction(video);
        } else if (video.getStatus().equalsIgnoreCase("downloading")) {
            pauseAction(video);
        } else if (video.getStatus().equalsIgnoreCase("error") || video.getStatus().equalsIgnoreCase("pause") ||
                video.getStatus().equalsIgnoreCase("resume") ||
                video.getStatus().equalsIgnoreCase("stop")) {
            resumeAction(video);
        }
    }

    /**
     * Dialog for halted records; the click index follows the order of actions, so 0 resumes and 1
     * deletes.
     */
    private void resumeAction(final Video video) {
        final CharSequence[] actions = {"Resume", "Delete"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose a action");
        builder.setItems(actions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == 0) {
                    downloadAction(video);
                } else if (i == 1) {
                    deleteAction(video);
                }
            }
        });
        builder.create().show();
    }


    /**
     * Only rewrites the stored status to download and redraws the list; this method itself starts
     * no transfer.
     */
    private void downloadAction(Video video) {
        DataBaseManager.updateDownloadStatus(this, video.getId(), "download");
        refreshListView();
    }

    /**
     * Pause maps to stopAction, which stores stop rather than pause, so either way the row later
     * offers Resume.
     */
    private void pauseAction(final Video video) {
        final CharSequence[] actions = {"Pause", "Delete"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose a action");
        builder.setItems(actions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == 0) {
                    stopAction(video);
                } else if (i == 1) {
                    deleteAction(video);
                }
            }
        });
        builder.create().show();
    }

    /**
     * Stops the DLManager task by its source URL first, then records stop so the row's next tap
     * offers Resume.
     */
    private void stopAction(final Video video) {
        DLManager.getInstance(this)
                .dlStop(video.getSource());
        DataBaseManager.updateDownloadStatus(this, video.getId(), "stop");
        refreshListView();
    }

    /**
     * Play hands the record's stored source value to PlayerActivity through playAction.
     */
    private void finishAction(final Video video) {
        final CharSequence[] actions = {"Play", "Delete"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose a action");
        builder.setItems(actions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == 0) {
                    playAction(video);
                } else if (i == 1) {
                    deleteAction(video);
                }
            }
        });
        builder.create().show();
    }

    /**
     * Cancels the DLManager task keyed by the source URL, then deletes the record by id, and
     * rebuilds the list so the row disappears.
     */
    private void deleteAction(final Video video) {
        DLManager.getInstance(MainActivity.this)
                .dlCancel(video.getSource());
        DataBaseManager.delete(this, video.getId());
        refreshListView();
    }

    /**
     * Sends the four extras that PlayerActivity reads in onCreate (url, feed_id, link and name),
     * so the keys must match there.
     */
    private void playAction(Video video) {
        Intent i = new Intent(MainActivity.this, PlayerActivity.class);
        Bundle b = new Bundle();
        try {
            b.putString("url", video.getSource());
            b.putString("feed_id", video.getId());
            b.putString("link", video.getLink());
            b.putString("name", video.getName());
            i.putExtras(b);
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fetchPost() {
        String url = editTextUrl.getText().toString();
        if (url == null || url.equalsIgnoreCase("") || (url.length() == 0)) {
            showSnackbar("URL can not empty!");
            return;
        }

        if (!Patterns.WEB_URL.matcher(url).matches()) {
            showSnackbar("URL is invalid format!");
            return;
        }

        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String server = uri.getAuthority();
        String path = uri.getPath();
        Set<String> queryNames = uri.getQueryParameterNames();

        // A URL typed without a scheme has no authority
        String postId = null;
        if (server != null && (server.startsWith("m") || server.startsWith("www.m"))) {
            postId = uri.getQueryParameter("story_fbid");
        } else if (server != null && server.startsWith("www.facebook.com")) {
            String[] paths = path.split("/");
            for (String text : paths) {
                if (text.equalsIgnoreCase("videos")) {
                    postId = paths[paths.length - 1];
                    break;
                }
            }
        }
        if (postId != null && postId.length() > 0) {
            PostApiManager postApi = new PostApiManager(this);
            postApi.setOnPostApiManagerListener(this);
            // The progress dialog must exist before the fetch, because every listener callback
            // dismisses it.
            progress = ProgressDialog.show(this, null, "Loading...");
            postApi.fetchPostInfo(postId);
        }
    }

    /**
     * Shown from onFinish once postJson holds the fetched post. Download stores it via insert,
     * Play Video opens it in PlayerActivity without storing anything, and Cancel only closes the
     * dialog.
     */
    private void confirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirm download");
        builder.setMessage("Are you sure?");
        builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                insert();
            }
        });
        builder.setNeutralButton("Play Video", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                playVideo();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();

    }

    /**
     * Stores the fetched post as a Video with status download, unless a record with the same feed
     * id already exists; in that case nothing changes and no ad is shown. The link is read from
     * the text field at the moment Download is tapped. A JSONException from a missing field rolls
     * back the open transaction so no half-filled record is kept, and the Realm instance is closed
     * on every path.
     */
    private void insert() {
        Realm realm = Realm.getInstance(this);
        try {
            String feedId = postJson.getString("id");
            if (findVideo(realm, feedId) == null) {
                realm.beginTransaction();
                Video video = realm.createObject(Video.class);
                video.setLink(editTextUrl.getText().toString());
                video.setPicture(postJson.getString("picture"));
                video.setSource(postJson.getString("source"));
                video.setName(valueForKey("name"));
                video.setId(postJson.getString("id"));
                video.setCreated_at(new Date());
                video.setStatus("download");
                realm.commitTransaction();
                // The adapter is refilled in place rather than replaced; with the newest-first
                // sort, the new record lands at the top.
                mAdapter.clear();
                mAdapter.setDownloads(allDownload());
                mAdapter.notifyDataSetChanged();
                // The interstitial appears only after a new record is saved, and only if an ad has
                // already finished loading.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }
        } catch (JSONException e) {
            if (realm.isInTransaction())
                realm.cancelTransaction();
            e.printStackTrace();
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    /**
     * Returns the post's value for key, or a dash when the key is absent, so a post without a name
     * can still be stored.
     */
    private String valueForKey(String key) throws JSONException {
        return (postJson.has(key) && postJson.getString(key) != null) ? postJson.getString(key) : "-";
    }

    /**
     * Returns the first stored Video whose id equals feedId, or null; insert uses it to keep one
     * record per feed id.
     */
    public Video findVideo(Realm realm, String feedId) {
        RealmQuery<Video> query = realm.where(Video.class);
        query.equalTo("id", feedId);
        return query.findFirst();
    }

    /**
     * Returns all stored videos with the newest created_at first, since false asks sort for
     * descending order. The Realm instance is not closed here because the returned results are
     * read afterwards by the adapter and by onStop.
     */
    private RealmResults<Video> allDownload() {
        Realm realm = Realm.getInstance(this);
        RealmResults<Video> result = realm.where(Video.class).findAll();
        result.sort("created_at", false);
        return result;
    }

    /**
     * Builds a new adapter over a fresh query each time, so status changes written through
     * DataBaseManager show in the rows.
     */
    private void refreshListView() {
        mAdapter = new DownloadArrayAdapter(this, R.layout.download_row_layout, allDownload());
        listView.setAdapter(mAdapter);
    }

    private void playVideo() {
        Intent i = new Intent(MainActivity.this, PlayerActivity.class);
        Bundle b = new Bundle();
        try {
            b.putString("url", postJson.getString("source"));
            b.putString("feed_id", postJson.getString("id"));
            b.putString("link", editTextUrl.getText().toString());
            b.putString("name", postJson.getString("name"));
            i.putExtras(b);
            startActivity(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the banner from the layout, with the emulator and the listed device registered to
     * receive test ads.
     */
    private void configBanner() {
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        adRequestBuilder.addTestDevice("F3DD10F2D9586A78701FE87ADBA35849");
        mAdView.loadAd(adRequestBuilder.build());
    }

    private void showSnackbar(String msg) {
        // Anchors the snackbar to the root view of this activity's own layout, which is the first
        // child of the content frame.
        ViewGroup viewGroup = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        Snackbar snackbar = Snackbar.make(
                viewGroup, msg, Snackbar.LENGTH_LONG)
                .setAction("Hide", null);
        snackbar.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // When the screen leaves view, every record still marked downloading has its DLManager
        // task stopped and is marked pause, so after onRestart the row offers Resume instead of
        // Pause.
        RealmResults<Video> videos = allDownload();
        for (Video v : videos) {
            if (v.getStatus().equalsIgnoreCase("downloading")) {
                DLManager.getInstance(this)
                        .dlStop(v.getSource());
                DataBaseManager.updateDownloadStatus(this, v.getId(), "pause");
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads the rows on return, picking up the pause statuses written in onStop.
        refreshListView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Help reopens the intro at any time, independent of the firstStart flag.
        if (item.getItemId() == R.id.action_help) {
            Intent i = new Intent(MainActivity.this, MyIntro.class);
            startActivity(i);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onFinish(JSONObject page) {
        // Keeps the post for the confirm dialog's buttons and shows that dialog, then closes the
        // loading dialog.
        postJson = page;
        confirm();
        progress.dismiss();
    }

    @Override
    public void onFinish(JSONArray page) {
        // An array reply carries no single post to offer, so only the loading dialog is closed.
        progress.dismiss();
    }

    @Override
    public void onFailure(Throwable error) {
        // A failed fetch closes the loading dialog without any message to the user.
        progress.dismiss();
    }

    /**
     * Assigned in configInterstitialAds during onCreate; insert reads it, so it must not be used
     * before then.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * Loads the ad unit id from resources and requests the first ad. After an ad is closed, fails
     * to load or sends the user out of the app, another request is made, so a loaded ad is usually
     * ready when insert checks.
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

    /**
     * Builds a fresh request each time; the emulator and the one listed device receive test ads
     * instead of live ones.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("D01B5A3BEE3FF03AE3983E55184A8E66").build();
        mInterstitialAd.loadAd(adRequest);
    }


}
