package com.iflytek.launch;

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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (not a test): mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 * It starts the stub server, opens the works page of sample 1001, then the advanced setup screen through
 * the page's "create" button, saves a PNG of each under target/ and prints their texts. Robolectric is the
 * host; the host's part is the media decoder, given the WAV's real length here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    @Test
    public void start() throws Exception {
        TestServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationOf(source.toString()), 0));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorksPlayActivity.class)
                .putExtra("works_id", "1001").putExtra("works_type", 1);
        Activity works = Robolectric.buildActivity(WorksPlayActivity.class, intent).setup().get();
        TestServer.await(() -> ((TextView) works.findViewById(R.id.name)).length() > 0);
        settle();
        show(works, "works_play");

        works.findViewById(R.id.create_btn).performClick();
        Intent edit = shadowOf(works).getNextStartedActivity();
        Activity setup = Robolectric.buildActivity(AdvancedSetupActivity.class, edit).setup().get();
        TestServer.await(() -> setup.findViewById(R.id.ll_audio_wave) != null
                && ((ViewGroup) setup.findViewById(R.id.ll_audio_wave)).getChildCount() > 0);
        settle();
        for (int id : new int[] {R.id.iv_guide1, R.id.iv_guide2, R.id.iv_guide3, R.id.iv_guide4}) {
            if (setup.findViewById(id).getVisibility() == View.VISIBLE) {
                setup.findViewById(id).performClick();
            }
        }
        settle();
        show(setup, "advanced_setup");
    }

    private static void settle() {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    private static int durationOf(String source) {
        try {
            File file = File.createTempFile("media", ".wav");
            try (InputStream in = source.startsWith("http") ? new URL(source).openStream() : new FileInputStream(source)) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return (int) SoundFile.create(file.getPath()).getDuration();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " (target/" + name + ".png): " + activity.getTitle());
        print(root);
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
