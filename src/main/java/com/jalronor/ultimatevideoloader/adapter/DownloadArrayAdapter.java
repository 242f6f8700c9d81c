/*
 * Shows one row per Video from a Realm result list, with title, thumbnail, a status line and a
 * progress bar, and starts the download for any row whose status is "download". Rows are recycled
 * through a ViewHolder whose videoId records which video the row shows now. Download callbacks
 * check that id before touching views, and post view changes to the main looper. Status changes
 * (downloading, stop, finish, error) and the final file path are written back through
 * DataBaseManager. Later binds read that status and pick the text, colour and progress bar from
 * it.
 */
package com.jalronor.ultimatevideoloader.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.aigestudio.downloader.bizs.DLManager;
import cn.aigestudio.downloader.interfaces.SimpleDListener;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalronor.ultimatevideoloader.R;
import com.jalronor.ultimatevideoloader.model.Video;
import com.jalronor.ultimatevideoloader.service.DataBaseManager;

import io.realm.RealmResults;

import java.io.File;

public class DownloadArrayAdapter extends ArrayAdapter {
    Context context;
    int layoutResourceId;
    /**
     * Created with the adapter, so it posts to the looper of the thread that built it;
     * setDownloads uses it to swap the list and refresh there.
     */
    final Handler mHandler = new Handler();

    /**
     * Backing list read by getCount, getItem and getView; these overrides do not use the
     * superclass's own list.
     */
    RealmResults<Video> downloads;

    public DownloadArrayAdapter(Context context, int layoutResourceId,
                                RealmResults<Video> objects) {
        super(context, layoutResourceId, layoutResourceId);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.downloads = objects;
    }

    /**
     * The swap and notifyDataSetChanged are posted together, so both run on the Handler's thread
     * wherever this is called from.
     */
    public void setDownloads(final RealmResults<Video> videos) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                downloads = videos;
                DownloadArrayAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return downloads.size();
    }

    @Override
    public Object getItem(int position) {
        return downloads.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        // Only a fresh row is inflated and has its views looked up; a recycled row brings its
        // ViewHolder back through the tag.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(R.layout.download_row_layout, null);
            holder = new ViewHolder();
            holder.picture = (ImageView) row.findViewById(R.id.imageView);
            holder.txtTitle = (TextView) row.findViewById(R.id.textView_title);
            holder.txtDetail = (TextView) row.findViewById(R.id.textView_info);
            holder.progress = (ProgressBar) row.findViewById(R.id.progressBar);


            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        try {
            // A recycled row still shows the last video's text, progress and picture, so each is
            // cleared before this video is bound.
            holder.txtDetail.setText("");
            holder.txtDetail.setVisibility(View.VISIBLE);
            holder.txtTitle.setText("");
            holder.progress.setProgress(0);

            holder.picture.setImageDrawable(null);
            holder.picture.setImageBitmap(null);
            holder.picture.destroyDrawingCache();

            Log.d("feed", "index " + position);
            final Video feed = (Video) getItem(position);

            if (feed.getName() != null && feed.getName().length() > 0) {
                holder.txtTitle.setText(feed.getName());
            } else {
                holder.txtTitle.setText("");
            }

            final String id = feed.getId();
            // Records which video this row shows now; the download callbacks compare against it to
            // tell whether the row has since been rebound.
            holder.videoId = id;
            String imageUrl = feed.getPicture();

            if (imageUrl != null && imageUrl.length() > 0) {
                ImageLoader imageLoader = ImageLoader.getInstance();
                // resetViewBeforeLoading blanks the view while the image loads, and cacheOnDisk
                // keeps the image for later binds of the same URL.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .resetViewBeforeLoading(true).cacheOnDisk(true).build();

                imageLoader.displayImage(imageUrl, holder.picture, options);
            } else {
                holder.picture.setImageDrawable(null);
                holder.picture.setImageBitmap(null);
                holder.picture.destroyDrawingCache();
            }


            // A download is started for a row with status "download" each time that row is bound;
            // a second dlStart for the same source only gets error 101 until onStart marks it
            // "downloading".
            if (feed.getStatus().equalsIgnoreCase("download")) {
                holder.progress.setVisibility(View.VISIBLE);
                String saveDir = Environment.getExternalStorageDirectory()
                        + "/UltimateVideoLoader/";
                // Allows up to ten downloads at once; the limit is set again on every bind of a
                // row with this status.
                DLManager.getInstance(context).setMaxTask(10);
                final ViewHolder itemHolder = holder;
                // Callbacks close over this holder; once the row view is recycled for another
                // video, they leave its views alone.
                DLManager.getInstance(context).dlStart(feed.getSource(), saveDir, null, null, new SimpleDListener() {
                    @Override
                    public void onStart(String fileName, String realUrl,
                                        int fileLength) {
                        if (id.equals(itemHolder.videoId)) {
                            itemHolder.progress.setVisibility(View.VISIBLE);
                            itemHolder.progress.setMax(fileLength);
                        }

                        // The status is written for the video whether or not the row still shows
                        // it, since the database is keyed by video id, not by row.
                        update(id, "downloading");
                    }

                    @Override
                    public void onProgress(final int progress) {
                        // Views are changed only through the main looper, so this update is posted
                        // there.
                        Handler mainHandler = new Handler(context.getMainLooper());

                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (!id.equals(itemHolder.videoId)) {
                                    return;
                                }
                                // Bytes become MB by dividing by 1048576; a progress of 5242880
                                // against a max of 10485760 set in onStart reads "Downloading 5.00
                                // of 10.00 MB".
                                double downloadedMb = (double) progress / 1048576;
                                double total = (double) itemHolder.progress.getMax() / 1048576;
                                itemHolder.progress.setVisibility(View.VISIBLE);
                                itemHolder.progress.setProgress(progress);
                                itemHolder.txtDetail.setText("Downloading " + String.format("%.2f", downloadedMb) + " of "
                                        + String.format("%.2f", total) + " MB");
                            }
                        };

                        mainHandler.post(myRunnable);

                    }

                    @Override
                    public void onStop(int progress) {
                        super.onStop(progress);

                        // Marks the video "stop", which later binds show in red with the progress
                        // bar hidden.
                        update(id, "stop");
                    }

                    @Override
                    public void onFinish(File file) {
                        super.onFinish(file);

                        Handler mainHandler = new Handler(context.getMainLooper());

                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (!id.equals(itemHolder.videoId)) {
                                    return;
                                }
                                itemHolder.txtDetail.setText("FINISH");
                                itemHolder.progress.setVisibility(View.INVISIBLE);
                                itemHolder.txtDetail.setVisibility(View.INVISIBLE);
                            }
                        };

                        mainHandler.post(myRunnable);


                        // The saved status sends later binds to the "finish" branch, and the path
                        // stored is the one the downloader reports for the finished file.
                        update(id, "finish");

                        updatePath(id, file.getPath());
                    }

                    @Override
                    public void onError(int status, String error) {
                        super.onError(status, error);

                        // Status 101 is passed over so the duplicate start from a rebind does not
                        // mark a running download as "error".
                        if (101 != status) {
                            update(id, "error");
                        }
                    }
                });


            } else {

                // Any other status is shown as its upper-case text; the branches below only choose
                // the colour and whether the progress bar stays.
                holder.txtDetail.setText(feed.getStatus().toUpperCase());

                if (feed.getStatus().equalsIgnoreCase("error") || feed.getStatus().equalsIgnoreCase("pause")
                        || feed.getStatus().equalsIgnoreCase("resume") || feed.getStatus().equalsIgnoreCase("stop")) {
                    holder.txtDetail.setTextColor(Color.RED);
                    holder.progress.setVisibility(View.INVISIBLE);
                } else if (feed.getStatus().equalsIgnoreCase("finish")) {
                    holder.txtDetail.setText("FINISH");
                    holder.txtDetail.setTextColor(Color.BLACK);
                    holder.progress.setVisibility(View.INVISIBLE);
                } else if (feed.getStatus().equalsIgnoreCase("downloading")) {
                    // A "downloading" row keeps its progress bar; it is filled by the callbacks of
                    // the dlStart that began the download, while this row's videoId still matches.
                    holder.txtDetail.setTextColor(Color.BLACK);
                }
            }


        } catch (Exception e) {
            // Any failure while binding is only printed, and the row is still returned, possibly
            // half filled.
            e.printStackTrace();
        }
        return row;
    }

    private void updatePath(String id, String path) {
        DataBaseManager.updatePath(context, id, path);
    }

    private void update(String id, String status) {
        DataBaseManager.updateDownloadStatus(context, id, status);
    }

    /**
     * Holds the looked-up views of one row so recycled rows skip findViewById; videoId names the
     * video the row currently shows.
     */
    static class ViewHolder {
        ImageView picture;
        TextView txtTitle;
        TextView txtDetail;
        ProgressBar progress;
        String videoId;
    }
}
