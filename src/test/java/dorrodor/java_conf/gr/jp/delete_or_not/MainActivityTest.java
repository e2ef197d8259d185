/*
 * Checks the title screen by starting the app the way the launcher does, through the package
 * manager's launch intent, so a wrong launcher entry fails here. The title must show its start
 * button, and the first child of title_ad must be a measured AdView. Clicking start must request
 * GameActivity, which the shadow activity records.
 */
package dorrodor.java_conf.gr.jp.delete_or_not;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the manifest's launcher entry, as Android does when the app is opened. */
    static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class is loaded by the name in the intent's component; asSubclass throws if it is
        // not an Activity.
        Class<? extends Activity> entry = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(entry, intent).setup().get();
    }

    @Test
    public void titleScreenShowsStartButtonAndBanner() throws Exception {
        Activity title = launch();
        assertTrue(title instanceof MainActivity);
        assertTrue(title.findViewById(R.id.line1Btn).isShown());
        View banner = ((LinearLayout) title.findViewById(R.id.title_ad)).getChildAt(0);
        assertTrue(banner instanceof AdView);
        // A height above 0 shows the banner was measured with an ad size.
        assertTrue(banner.isShown() && banner.getHeight() > 0);
    }

    @Test
    public void startButtonOpensGame() throws Exception {
        Activity title = launch();
        title.findViewById(R.id.line1Btn).performClick();
        // The click only records the intent here; no GameActivity is built.
        Intent next = shadowOf(title).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
    }
}
