package com.quatelio.gedacontrol.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quatelio.gedacontrol.R;
import com.quatelio.gedacontrol.StartApp;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void launcherIntentOpensTheStartScreenAndTheKebabOpensTheDrawer() throws Exception {
        LauncherActivity launcher = (LauncherActivity) StartApp.launch().get();

        assertEquals("V2.2 R885", ((TextView) launcher.findViewById(R.id.textViewVersionStringDisplay)).getText().toString());
        assertEquals("Connect", launcher.buttonConnectToElevator.getText().toString());
        assertEquals("News", launcher.buttonGEDANews.getText().toString());

        openDrawer(launcher);
        assertTrue(launcher.drawer.isDrawerOpen());
        assertNotNull(findText(launcher.drawer.getSlider(), "REPORT ERROR"));
    }

    /** Presses the kebab icon and lets the drawer slide open (Robolectric does not draw, so it scrolls it). */
    static void openDrawer(BaseActivity activity) {
        activity.findViewById(R.id.kebab_menu_icon).performClick();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.drawer.getDrawerLayout().computeScroll();
        }
    }

    /** Opens the drawer and presses the item with this caption. */
    static void clickDrawerItem(BaseActivity activity, String caption) {
        openDrawer(activity);
        View item = findText(activity.drawer.getSlider(), caption);
        while (!(item.getParent() instanceof RecyclerView)) item = (View) item.getParent();
        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
