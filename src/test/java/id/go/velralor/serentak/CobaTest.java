/*
 * Checks that MasukActivity starts under Robolectric without the stub server and that its NIP
 * label reads "NIP".
 */
package id.go.velralor.serentak;

import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class CobaTest {
    @Test public void mulai() {
        MasukActivity a = Robolectric.buildActivity(MasukActivity.class).setup().get();
        assertEquals("NIP", ((TextView) a.findViewById(R.id.labelNip)).getText().toString());
    }
}
