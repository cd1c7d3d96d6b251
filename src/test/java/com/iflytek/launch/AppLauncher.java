/*
 * Drives the real app under Robolectric, with native graphics on a 360x640 dp xhdpi screen, to
 * render two screens and dump them. start() fetches the work's WAV, decodes its length so the
 * shadow media player knows how long that URL plays, then opens each screen and waits until it
 * shows content. show() rasterises the window's decor view to a PNG, and print() walks the visible
 * view tree and writes every non-empty text.
 */
package com.iflytek.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.iflytek.controlview.audio.SoundFile;
import com.iflytek.testsupport.TestServer;
import com.iflytek.uvoice.create.AdvancedSetupActivity;
import com.iflytek.uvoice.res.WorksPlayActivity;
import com.uvoice.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

/**
 * The start command (not a test): mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 * Starts the stub server, opens the works page of sample 1001, then the advanced setup screen through
 * the page's "create" button and its guide, saves a PNG of each under target/ and prints their texts.
 * The host's part: the media decoder is told the work's WAV length.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    @Test
    public void start() throws Exception {
        // The server has to be up before the URL read and before either activity sends requests;
        // later calls to start() do nothing.
        TestServer.start();
        String audio = RuntimeEnvironment.getApplication().getString(R.string.server_url) + "audio/1001.wav";
        File wav = File.createTempFile("audio", ".wav");
        try (InputStream in = new URL(audio).openStream()) {
            Files.copy(in, wav.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The shadow player plays a path only for the duration registered for it. The real length
        // is decoded from the fetched file, so the player's timing matches the audio.
        TestServer.mediaInfo(audio, (int) SoundFile.create(wav.getPath()).getDuration());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorksPlayActivity.class)
                .putExtra("works_id", "1001").putExtra("works_type", 1);
        Activity works = Robolectric.buildActivity(WorksPlayActivity.class, intent).setup().get();
        // A filled name field means the work's details have arrived. The 2 extra seconds of looper
        // time let delayed posts run before the snapshot.
        TestServer.await(() -> ((TextView) works.findViewById(R.id.name)).length() > 0);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        show(works, "works_play");

        works.findViewById(R.id.create_btn).performClick();
        // Under Robolectric the click only records the started Intent. Building an activity from
        // that recorded Intent is what actually opens the setup screen with the page's extras.
        Activity setup = Robolectric.buildActivity(AdvancedSetupActivity.class,
                shadowOf(works).getNextStartedActivity()).setup().get();
        // The setup screen counts as loaded once the audio wave row has children.
        TestServer.await(() -> ((ViewGroup) setup.findViewById(R.id.ll_audio_wave)).getChildCount() > 0);
        // Each of the four guide images is clicked in order to step through the guide before the
        // screen is captured.
        for (int id : new int[] {R.id.iv_guide1, R.id.iv_guide2, R.id.iv_guide3, R.id.iv_guide4}) {
            setup.findViewById(id).performClick();
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        show(setup, "advanced_setup");
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out by setup(); a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, which is the project root
        // under Maven, so the files land in target/.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " (target/" + name + ".png)");
        print(root);
    }

    private static void print(View view) {
        // A view that is not VISIBLE hides its whole subtree, so returning here also skips its
        // children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // The instanceof test sits in the loop condition, so a leaf view runs no iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
