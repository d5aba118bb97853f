package fm.webradio.mobile.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import fm.webradio.mobile.android.activity.RadioActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import radiodirectory.RadioDirectoryServer;

/**
 * Starts the app in its host, Robolectric: not a test of the run (mvn -B test -Dtest=AppStart).
 * Serves the stub radio directory, launches MainActivity from its launcher intent, follows its
 * hand-over to RadioActivity, prints what the radio screen lists and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Marked as a test only so surefire can run it.
     */
    @Test
    public void start() throws Exception {
        AppHost.setUpMediaAndStorage();
        // null serves the default stubs/data.
        RadioDirectoryServer server = AppHost.startServer(null);
        try {
            // The service has to exist before the launch so the app's bind receives its binder.
            AppHost.createRadioService();
            RadioActivity activity = AppHost.launchToRadios();
            // Logos load on the image loader's own threads.
            long end = System.currentTimeMillis() + 2000;
            // A fixed 2 s instead of waitFor, since no view marks the logos as done. Idling every
            // 50 ms lets their results reach the views.
            while (System.currentTimeMillis() < end) {
                AppHost.idle();
                Thread.sleep(50);
            }

            RecyclerView list = (RecyclerView) activity.findViewById(R.id.all_radios_recycler_view);
            System.out.println("Radio screen \"" + activity.getTitle() + "\" lists:");
            // Child views are only the rows laid out on screen, not every adapter item.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                boolean unavailable = row.findViewById(R.id.error).getVisibility() == View.VISIBLE;
                System.out.println("  " + ((TextView) row.findViewById(R.id.name)).getText()
                        + (unavailable ? "  [unavailable]" : ""));
            }

            View screen = activity.getWindow().getDecorView();
            // createBitmap fails if the decor view has not been measured to a non-zero size.
            // NATIVE graphics mode makes draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The relative path resolves against the working directory, so target must exist
            // there.
            try (OutputStream out = new FileOutputStream("target/radio-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/radio-screen.png");
        } finally {
            // Stopping in finally frees the port for the next run.
            server.stop();
        }
    }
}
