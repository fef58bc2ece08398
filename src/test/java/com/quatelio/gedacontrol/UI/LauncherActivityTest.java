package com.quatelio.gedacontrol.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

        launcher.findViewById(R.id.kebab_menu_icon).performClick();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            launcher.drawer.getDrawerLayout().computeScroll();
        }
        assertTrue(launcher.drawer.isDrawerOpen());
        assertNotNull(findText(launcher.drawer.getSlider(), "REPORT ERROR"));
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
