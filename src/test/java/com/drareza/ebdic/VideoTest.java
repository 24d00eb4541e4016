/*
 * Builds by hand the intent a video link produces: the file path under VIDEO_PATH in a bundle,
 * with FLAG_ACTIVITY_NEW_TASK. It starts VideoActivity with that intent, checks that the video
 * view was given the path and set to start, and then checks that a completion callback finishes
 * the activity.
 */
package com.drareza.ebdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

/** A video link in an entry opens VideoActivity as the service builds its intent. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    @Test
    public void videoLinkPlaysItsFileAndClosesAtTheEnd() {
        // IWebHttpServer.handleWebViewClickHref: "<path>.basename" links, VIDEO_PATH in a bundle, NEW_TASK
        String filePath = "/data/data/com.drareza.ebdic/img/res/s0.mpg";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class);
        Bundle args = new Bundle();
        args.putString("VIDEO_PATH", filePath);
        intent.putExtras(args);
        // NEW_TASK matches the service, which starts the activity from outside any activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.myVideo));
        assertEquals(filePath, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // Calls the completion listener the activity registered, with a null player standing in
        // for the end of playback.
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing());
    }
}
