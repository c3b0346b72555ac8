/*
 * Picks each of the four offered languages in turn from the main screen's options menu and follows
 * the restart. Each pass checks that the choice index is stored under "language" in the "dev"
 * preferences, and that the process is killed and SplashActivity started. It then checks that the
 * splash text, its single clickable link, the licence notice and the Start button are in that
 * language. Finally it checks that the main screen reached from Start shows its menu in that
 * language too.
 */
package com.zenrevio.stj79;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** Options menu "Language": each choice is stored and the app restarts at the splash in that language. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    /**
     * The stored choice is read back from this preferences file.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("dev", Context.MODE_PRIVATE);

    @Test
    public void eachLanguageIsStoredAndTheSplashShowsIt() {
        // The arrays are indexed by dialog position: entry which of each holds the text expected
        // after choosing that position.
        String[] offered = {"简体中文", "繁體中文", "English", "한국어"};
        String[] language = {"选择语言", "選擇語言", "Select language", "언어 선택"};
        String[] privacy = {"使用本软件即表示您同意《隐私声明》。", "使用本軟體即表示您同意《隐私声明》。",
                "By using this app you agree to the Privacy Policy.",
                "이 앱을 사용하면 개인정보 처리방침(Privacy Policy)에 동의하는 것입니다."};
        String[] privacyLink = {"《隐私声明》", "《隐私声明》", "Privacy Policy", "Privacy Policy"};
        String[] licenceLink = {"《软件许可协议》", "《软件许可协议》", "Software License Agreement", "Software License Agreement"};
        String[] start = {"开始", "開始", "Start", "시작"};
        String[] menuLanguage = {"语言", "語言", "Language", "언어"};

        for (int which = 0; which < offered.length; which++) {
            ((MyApp) RuntimeEnvironment.getApplication()).setRadarMode(3);
            // Each pass builds a new main screen in mode 3 on top of the choice stored by the
            // previous pass.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Toolbar toolbar = main.findViewById(R.id.toolbar);
            main.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.language));
            RadarLink.idle();

            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView list = dialog.getListView();
            // The dialog offers exactly four languages, in the order of offered.
            assertEquals(offered.length, list.getCount());
            assertEquals(offered[which], list.getItemAtPosition(which));
            // Clicking the child view at that position selects the language, and the positive
            // button applies it.
            list.performItemClick(list.getChildAt(which), which, which);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            RadarLink.idle();

            // The stored value is the list position, 0 to 3.
            assertEquals(which, prefs.getInt("language", -1));
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
            // Cleared so the next pass's kill check cannot pass on this pass's kill.
            ShadowProcess.clearKilledProcesses();
            Intent restart = shadowOf(main).getNextStartedActivity();
            assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());

            // The splash is built from the restart intent itself, so any extras it carries reach
            // it.
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, restart).setup().get();
            TextView privacyText = splash.findViewById(R.id.textView_Privacy);
            assertEquals(privacy[which], privacyText.getText().toString());
            assertEquals(privacyLink[which], linkedText(privacyText));
            // Strings with no view here are checked through the splash's resources.
            assertEquals(language[which], splash.getString(R.string.SelectLanguage));
            assertTrue(splash.getString(R.string.licence_notice).contains(licenceLink[which]));
            TextView startButton = splash.findViewById(R.id.Start);
            assertEquals(start[which], startButton.getText().toString());

            // Start leads to the main screen, whose options menu is in the chosen language too.
            startButton.performClick();
            Intent toMain = shadowOf(splash).getNextStartedActivity();
            // The main screen is built from the intent that Start sent.
            MainActivity restarted = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
            Toolbar restartedBar = restarted.findViewById(R.id.toolbar);
            assertEquals(menuLanguage[which], restartedBar.getMenu().findItem(R.id.language).getTitle().toString());
        }
    }

    /** The one piece of the text that the splash made clickable. */
    private static String linkedText(TextView view) {
        Spanned text = (Spanned) view.getText();
        // The test fails unless exactly one ClickableSpan exists, and the text between its start
        // and end is returned.
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        return text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString();
    }
}
