/*
 * Checks the debug screen reached from About. While its "show received data" switch is off, radar
 * chunks reach the main screen but not the debug text. Switched on, a chunk appears as spaced hex,
 * and with the text switch also on, as the frame's characters. Both switches keep their state in a
 * new debugTools instance.
 */
package com.zenrevio.stj79;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import radarsim.RadarSim;

/** About → "Debug tools": received chunks shown as hex or text while "show received data" is on. */
@RunWith(RobolectricTestRunner.class)
public class DebugToolsTest {

    @Test
    public void receivedDataShownAsHexOrTextOnlyWhenOn() throws Exception {
        try (RadarLink link = RadarLink.connect("79-3", 3)) {
            RadarLink.idleUntil(() -> link.main.radarTypeReceived, 5000);  // the type query answered: the link is quiet
            debugTools debug = open(link);
            TextView shown = debug.findViewById(R.id.debugRecDataTv);

            link.radar.sendTarget(true);  // off: the main screen sees the target, the debug view nothing
            Toolbar toolbar = link.main.findViewById(R.id.toolbar);
            // Waiting for the toolbar's objState item proves the chunk was handled, so an empty
            // debug text means the chunk was ignored, not that it has not arrived yet.
            RadarLink.idleUntil(() -> toolbar.getMenu().findItem(R.id.objState).isVisible(), 5000);
            assertEquals("", shown.getText().toString());

            debug.findViewById(R.id.showRecDataSw).performClick();
            link.radar.sendTarget(false);
            RadarLink.idleUntil(() -> shown.getText().length() > 0, 5000);
            // In hex form each byte is two uppercase digits followed by a space, so the text ends
            // with a space.
            assertEquals("55 AA 02 00 15 00 17 ", shown.getText().toString());

            debug.findViewById(R.id.showRecDataAsciiSw).performClick();
            // Clearing before the next send leaves only the new chunk in the view, so the whole
            // text can be compared.
            debug.findViewById(R.id.debugClearBt).performClick();
            assertEquals("", shown.getText().toString());
            link.radar.sendTarget(true);
            RadarLink.idleUntil(() -> shown.getText().length() > 0, 5000);
            // With both switches on, the text must equal the UTF-8 decoding of the frame
            // RadarSim.frame builds for code 0x15 with payload byte 1, which is what
            // sendTarget(true) is expected to produce.
            assertEquals(new String(RadarSim.frame(0x15, new byte[]{1}), StandardCharsets.UTF_8), shown.getText().toString());

            debug.findViewById(R.id.debugBackBt).performClick();
            assertTrue(debug.isFinishing());
            // A new instance still shows both switches on, so their state outlives the closed
            // screen.
            debugTools again = Robolectric.buildActivity(debugTools.class).setup().get();
            assertTrue(((Switch) again.findViewById(R.id.showRecDataSw)).isChecked());
            assertTrue(((Switch) again.findViewById(R.id.showRecDataAsciiSw)).isChecked());
        }
    }

    /** Options menu "More" → About → the "Debug tools" row. */
    private static debugTools open(RadarLink link) {
        // Empties Robolectric's record of started activities, so the next start read is the one
        // this menu choice opens.
        while (shadowOf(link.main).getNextStartedActivity() != null) { /* drop earlier starts */ }
        Toolbar toolbar = link.main.findViewById(R.id.toolbar);
        link.main.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.more));
        About about = StartAppTest.next(link.main, About.class);
        ListView list = about.findViewById(R.id.list_about);
        String name = about.getString(R.string.debug);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built through the adapter to read its itemName text, and the
            // matching view is the one clicked.
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.itemName)).getText().toString())) {
                list.performItemClick(row, i, i);
                return StartAppTest.next(about, debugTools.class);
            }
        }
        throw new AssertionError("no row " + name);
    }
}
