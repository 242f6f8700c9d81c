/*
 * Starts PlayerActivity with the extras MainActivity sends and checks the title and, through
 * ShadowVideoView, the video URI and state. It then checks the intents fired by the share and
 * open-in-browser menu items, and that the home item finishes the activity. All steps use one
 * activity, so each intent is taken with getNextStartedActivity before the next click.
 */
package com.jalronor.ultimatevideoloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private static final String LINK = "https://www.facebook.com/somepage/videos/1/";

    @Test
    public void playsTheUrlUnderTheNameAndSharesOrOpensTheLink() {
        // The shadow only records the URI and the last call and plays nothing, so this URL never
        // has to answer.
        Intent intent = new Intent().putExtra("url", "http://127.0.0.1:1/files/a.mp4")
                .putExtra("feed_id", "1").putExtra("link", LINK).putExtra("name", "First");
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        assertEquals("First", activity.getTitle().toString());
        ShadowVideoView video = shadowOf((android.widget.VideoView) activity.findViewById(R.id.videoView));
        assertEquals("http://127.0.0.1:1/files/a.mp4", video.getVideoURIString());
        // START means start() was called on the view after its URI was set.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        shadow.clickMenuItem(R.id.action_share);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing goes through a chooser that wraps an ACTION_SEND carrying the link as
        // EXTRA_TEXT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(LINK, send.getStringExtra(Intent.EXTRA_TEXT));

        shadow.clickMenuItem(R.id.action_openInBrowser);
        Intent browser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(LINK, browser.getDataString());

        // The home (up) item must finish the activity.
        shadow.clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
