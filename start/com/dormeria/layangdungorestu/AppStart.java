/*
 * Resolves the manifest's launcher activity through the package manager and builds it through its
 * full start lifecycle. It then runs the services that start queued, walks the decor view for
 * visible text, and draws that view into a PNG. The activity tests also call runStartedServices
 * after each start, so services the activity only queues are run before the screen is checked.
 */
package com.dormeria.layangdungorestu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in its host, Robolectric: launches the manifest's launcher activity, runs the
 * services it starts, prints the text on screen and saves a screenshot to target/screenshot.png.
 * Run it with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // This takes the first match. If the package declares no launcher activity, the list is
        // empty and get(0) throws.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        Class<? extends Activity> activityClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass).setup().get();
        runStartedServices(app);

        View screen = activity.getWindow().getDecorView();
        System.out.println("On screen:");
        printText(screen);

        // The decor view must already be laid out, because createBitmap throws on a width or
        // height of 0. The NATIVE graphics mode is what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory. If target does not exist,
        // FileOutputStream throws FileNotFoundException.
        File file = new File("target/screenshot.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Runs each service the app has started, as the system would, until none is left.
     */
    static void runStartedServices(Application app) throws ClassNotFoundException {
        Intent intent;
        // The loop ends only when the queue is empty. A service that starts another service adds
        // that one to the queue, and it runs in a later round.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The intent must name a component. An implicit intent has none, and getComponent
            // would then return null.
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            // IntentServices go through their own controller so their start is handled as an
            // IntentService's would be. Every other service gets a plain service controller.
            if (IntentService.class.isAssignableFrom(serviceClass)) {
                Robolectric.buildIntentService(serviceClass.asSubclass(IntentService.class), intent).create().startCommand(0, 1);
            } else {
                Robolectric.buildService(serviceClass.asSubclass(Service.class), intent).create().startCommand(0, 1);
            }
            // Idling after each service runs its posted work and broadcasts before the next queued
            // service starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void printText(View view) {
        // isShown skips text in hidden views or under hidden parents. Buttons and edit fields are
        // TextViews too, so their text is printed as well.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
