package online.sollanix.gmpc.android;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, as Android's launcher does, and prints the texts of the
 * screen that shows once the launch screen gives way. Run it with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Activity activity = Screens.launch().get();
        for (View view : Screens.views(activity.getWindow().getDecorView())) {
            if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0)
                System.out.println(((TextView) view).getText());
        }
    }
}
