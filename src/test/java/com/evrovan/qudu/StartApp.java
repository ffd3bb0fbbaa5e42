/*
 * Follows the app's activities one after another, building each activity from the intent that
 * started it and advancing the main looper. The next started intent becomes the next step, and
 * each screen that has a size is saved as a PNG.
 */
package com.evrovan.qudu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.evrovan.qudu.app.SplashActivity;
import com.evrovan.qudu.offline.ReadHttpService;

import newsserver.NewsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in Robolectric, its Android host here (README: "Start the app"): the news server's stand-in, the
 * bound ReadHttpService (the host's part Robolectric leaves out), SplashActivity as the launcher starts it, then each
 * screen it goes on to by itself, with a screenshot of each in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        NewsServer.start();
        // create() runs the service's onCreate before onBind hands out its binder, and the shadow
        // then returns that binder to any bindService call for this component.
        ServiceController<ReadHttpService> service = Robolectric.buildService(ReadHttpService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ReadHttpService.class),
                service.get().onBind(new Intent()));

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), SplashActivity.class));
        // The loop stops when no activity was started or when the intent is implicit and names no
        // component.
        for (int screen = 1; intent != null && intent.getComponent() != null; screen++) {
            // asSubclass throws if the started component is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            for (int i = 0; i < 30; i++) {
                // Each pass advances the main looper by 100 ms and sleeps 50 ms of real time so
                // background threads can post their results, which gives 3 seconds of looper time
                // per screen.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            // A decor view that was never laid out has width 0, and createBitmap rejects a zero
            // size, so such screens are skipped.
            if (activity.getWindow().getDecorView().getWidth() > 0) {
                screenshot(activity, "target/screen-" + screen + "-" + type.getSimpleName() + ".png");
            }
            intent = shadowOf(activity).getNextStartedActivity();
        }
        NewsServer.stop();
    }

    private static void screenshot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist in the working directory or FileOutputStream
        // throws; the quality value has no effect because PNG is lossless.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("StartApp: " + activity.getClass().getSimpleName() + " -> " + file);
    }
}
