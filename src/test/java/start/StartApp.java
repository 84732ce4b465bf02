/*
 * Runs MainActivity with the sample data loaded and the SMS gateway started from its properties
 * file, as the teacher given by -Duid, or ogretmen1 when it is absent. After the looper is idled,
 * it prints the gateway URL and the text of every visible TextView on the screen. Only under
 * NATIVE graphics mode does it also draw the decor view into target/start-screen.png, and a
 * failure there is printed instead of failing the run.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.sysalio.okuloskopsms.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import gateway.SmsGateway;

/**
 * The start command (see README): runs MainActivity in its host, Robolectric, with the sample data
 * and the SMS gateway stand-in, for the teacher key given as -Duid=..., and prints the screen's texts;
 * with -Drobolectric.graphicsMode=NATIVE (where Robolectric has native graphics) it also draws the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        FirebaseDatabase.getInstance().loadJson(new FileInputStream("stubs/sample-data.json"));
        MainActivity.apiBaseUrl = SmsGateway.start("stubs/gateway/gateway.properties");
        // Written with commit() before the activity is built, so its first screen already uses
        // this teacher.
        RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs", Context.MODE_PRIVATE)
                .edit().putString("uid", System.getProperty("uid", "ogretmen1")).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        System.out.println("SMS gateway: " + MainActivity.apiBaseUrl);
        System.out.println("Screen:");
        print(screen);
        // Under any other graphics mode, drawing to a bitmap does not give a real picture.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) return;
        try {
            // createBitmap rejects a zero width or height, so each side is at least 1 pixel.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/start-screen.png");
        } catch (Throwable e) {
            System.out.println("No picture: " + e);
        }
    }

    private static void print(View v) {
        // A view that is not VISIBLE hides its whole subtree, and empty texts are not printed.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
