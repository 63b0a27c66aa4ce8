// Starts the app in Robolectric, the host that stands in for a device, and prints its screen.
package app.welvenix.metronome;

import android.view.*;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        print(Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof TextView) System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
