/*
 * Checks the start screens through the shared preferences file named dev, whose keys agree,
 * radarMode and log the tests read after taps or set themselves. Each test builds activities with
 * Robolectric, taps their views and moves the main looper's clock to run timed steps, then checks
 * which activity was started next. Robolectric gives each test a fresh application, so preferences
 * written in one test do not reach the next.
 */
package com.zenrevio.stj79;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.core.view.GravityCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zenrevio.stj79.licence.SoftwareLicenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Licence → splash → main screen, as a user goes through them. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("dev", Context.MODE_PRIVATE);

    @Test
    public void licenceDisagreeClosesAndAsksAgain() {
        SoftwareLicenceActivity licence = Robolectric.buildActivity(SoftwareLicenceActivity.class).setup().get();
        // Disagree must close the licence, store no agreement and start nothing, so a new launch
        // below stays open and asks again.
        licence.findViewById(R.id.btn_disagree).performClick();
        assertTrue(licence.isFinishing());
        assertFalse(prefs.getBoolean("agree", false));
        assertNull(shadowOf(licence).getNextStartedActivity());

        SoftwareLicenceActivity again = Robolectric.buildActivity(SoftwareLicenceActivity.class).setup().get();
        assertFalse(again.isFinishing());
    }

    @Test
    public void licenceAgreeIsStoredAndNextStartGoesToSplash() {
        SoftwareLicenceActivity licence = Robolectric.buildActivity(SoftwareLicenceActivity.class).setup().get();
        licence.findViewById(R.id.btn_agree).performClick();
        // Agreeing stores agree=true; a second launch then finishes at once and forwards to the
        // splash without showing the licence.
        assertTrue(prefs.getBoolean("agree", false));
        StartAppTest.next(licence, SplashActivity.class);

        SoftwareLicenceActivity second = Robolectric.buildActivity(SoftwareLicenceActivity.class).setup().get();
        assertTrue(second.isFinishing());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashCountsDownFiveToOneThenOpensMainEachTimeItOpens() {
        // Run twice to show that a second opening of the splash restarts the countdown from 5 and
        // does not carry over the first one's state.
        for (int run = 0; run < 2; run++) {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            ImageView countdown = splash.findViewById(R.id.daojishi);
            int[] images = {R.mipmap.daojishi_5, R.mipmap.daojishi_4, R.mipmap.daojishi_3, R.mipmap.daojishi_2, R.mipmap.daojishi_1};
            for (int image : images) {
                assertEquals(image, shadowOf(countdown.getDrawable()).getCreatedFromResId());
                assertNull(shadowOf(splash).getNextStartedActivity());
                // Moves the main looper's clock one second, which runs the next countdown step; no
                // main screen opens until all five images have shown.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            assertEquals(MainActivity.class.getName(),
                    shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void splashLeftDuringCountdownOpensNoMain() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Leaves after two of the five seconds, then lets five more pass, well beyond the end of
        // the countdown; a step still pending would start the main screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void splashModeChoiceIsKeptAndPreselected() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // STJ79_4 is hidden on the splash; STJ60_1 is chosen and Start stores radarMode 5, and the
        // default 0 passed to getInt makes a missing value fail the check.
        assertEquals(android.view.View.GONE, splash.findViewById(R.id.STJ79_4).getVisibility());
        ((RadioButton) splash.findViewById(R.id.STJ60_1)).setChecked(true);
        splash.findViewById(R.id.Start).performClick();
        StartAppTest.next(splash, MainActivity.class);
        assertEquals(5, prefs.getInt("radarMode", 0));

        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A fresh splash reads the stored mode back and checks the matching button.
        assertTrue(((RadioButton) again.findViewById(R.id.STJ60_1)).isChecked());
    }

    /**
     * The mode is set on the application before the activity is built, so setup already sees it
     * when it sets the title and pages.
     */
    private MainActivity main(int radarMode) {
        ((MyApp) RuntimeEnvironment.getApplication()).setRadarMode(radarMode);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void mainTitleAndPagesFollowTheModel() {
        String[] titles = {"STJ60/79-1", "STJ79-3", "STJ60-3"};
        int[] modes = {1, 3, 5};
        for (int i = 0; i < modes.length; i++) {
            MainActivity main = main(modes[i]);
            Toolbar toolbar = main.findViewById(R.id.toolbar);
            assertEquals(titles[i], toolbar.getTitle().toString());
        }
        MainActivity main = main(1);
        NoScrollViewPager pager = main.findViewById(R.id.view_pager);
        BottomNavigationView bottom = main.findViewById(R.id.bottom_navigation);
        // In mode 1 the adapter's page 0 is Parameter79_1 and page 3 is systemInfo79_1; the bottom
        // items map home to 0, message to 2, user to 3 and found to 1.
        assertTrue(((MainActivity.BottomViewAdapter) pager.getAdapter()).getItem(0) instanceof com.zenrevio.stj79.fragment.Parameter79_1);
        assertTrue(((MainActivity.BottomViewAdapter) pager.getAdapter()).getItem(3) instanceof com.zenrevio.stj79.fragment.systemInfo79_1);
        assertFalse(bottom.getMenu().findItem(R.id.bottom_menu_found).isVisible());
        bottom.setSelectedItemId(R.id.bottom_menu_message);
        assertEquals(2, pager.getCurrentItem());
        bottom.setSelectedItemId(R.id.bottom_menu_user);
        assertEquals(3, pager.getCurrentItem());
        bottom.setSelectedItemId(R.id.bottom_menu_home);
        assertEquals(0, pager.getCurrentItem());

        // commit writes synchronously, so the flag is in place before the menu is invalidated;
        // idle then runs the posted menu rebuild that makes the found item visible.
        prefs.edit().putBoolean("log", true).commit();
        main.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bottom.getMenu().findItem(R.id.bottom_menu_found).isVisible());
        bottom.setSelectedItemId(R.id.bottom_menu_found);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void mainDrawerMenuIconAndBackToast() {
        MainActivity main = main(3);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The toolbar's ImageButton child is its navigation icon; clicking it starts the
            // drawer opening.
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) toolbar.getChildAt(i).performClick();
        }
        for (int frame = 0; frame < 60; frame++) { // the drawer slides in as frames are drawn
            // Each 16 ms step plus computeScroll moves the drawer's slide on; 60 steps give it
            // close to a second to settle open.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // With no link yet the connection icon is the disconnected image.
        assertEquals(R.mipmap.disconnet1,
                shadowOf(toolbar.getMenu().findItem(R.id.connectState).getIcon()).getCreatedFromResId());

        // Closed at once without animation so the back press below meets a closed drawer; the
        // first back press only shows the exit hint and leaves the screen running.
        drawer.closeDrawer(GravityCompat.START, false);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.Tips_Exit_App), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }
}
