/*
 * Tests DirektoriActivity, the staff directory, after signing in. Setup waits for the three unit
 * rows of the first list. The tests open a unit's staff, go back, search by name and open a chat,
 * and check that clearing a search that ran before the units were waited for brings the units
 * back. They also cover the message for a search with no match.
 */
package id.go.velralor.serentak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 3: the staff directory. */
@RunWith(RobolectricTestRunner.class)
public class DirektoriTest extends DenganPeladen {
    private DirektoriActivity a;

    @Before
    public void siap() throws Exception {
        Peladen.masuk("198503122010011002", "rahasia123");
        a = Robolectric.buildActivity(DirektoriActivity.class).setup().get();
        // Three rows is the unit list that the first test expects before anything is typed.
        Peladen.tunggu(() -> hasil().getChildCount() == 3);
    }

    private RecyclerView hasil() {
        return a.findViewById(R.id.hasil);
    }

    private String status() {
        TextView s = a.findViewById(R.id.status);
        // A hidden status reads as "", so an empty result means the status line is not shown.
        return s.getVisibility() == View.VISIBLE ? s.getText().toString() : "";
    }

    private void ketik(String kata) throws Exception {
        ((TextView) a.findViewById(R.id.kata)).setText(kata);
        // Advancing the main looper 300 ms lets a search that waits for typing to pause run. The
        // helper then waits for the status text that follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Peladen.tunggu(() -> !status().isEmpty());
    }

    @Test
    public void unitLaluOrangnyaLaluObrolan() throws Exception {
        String unit = Peladen.teks(hasil().getChildAt(0));
        assertTrue(unit, unit.contains("Dinas Komunikasi dan Informatika\nUnit kerja Anda"));
        hasil().getChildAt(0).performClick();
        Peladen.tunggu(() -> Peladen.teks(hasil()).contains("Rina Marlina"));
        assertEquals("Diskominfo", ((TextView) a.findViewById(R.id.judul)).getText().toString());
        // The staff list of a unit is requested with its opd and an empty q.
        assertTrue(Peladen.log().contains("GET /api/direktori?opd=diskominfo&q= 200"));
        a.onBackPressed();
        assertEquals("Direktori ASN", ((TextView) a.findViewById(R.id.judul)).getText().toString());
        ketik("Siti");
        assertEquals("1 ASN ditemukan", status());
        hasil().getChildAt(0).performClick();
        Peladen.tunggu(a::isFinishing);
        Intent obrolan = shadowOf(a).getNextStartedActivity();
        assertEquals(ObrolanActivity.class.getName(), obrolan.getComponent().getClassName());
        assertEquals("t101", obrolan.getStringExtra("id"));
        assertEquals("Siti Rahmawati", obrolan.getStringExtra("judul"));
    }

    @Test
    public void unitTetapTersimpanBilaPencarianMendahuluinya() throws Exception {
        // Only create() runs, so the search button is pressed before the first unit list has been
        // waited for.
        a = Robolectric.buildActivity(DirektoriActivity.class).create().get();
        TextView kata = a.findViewById(R.id.kata);
        kata.setText("Siti");
        a.findViewById(R.id.cari).performClick();
        Peladen.tunggu(() -> "1 ASN ditemukan".equals(status()));
        kata.setText("");
        // After the field is cleared, the 300 ms delay must bring back all three units and hide
        // the status line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(3, hasil().getAdapter().getItemCount());
        assertEquals("", status());
    }

    @Test
    public void pencarianTanpaHasil() throws Exception {
        ketik("zzz");
        // No rows are shown, and the message quotes the word that was searched.
        assertEquals(0, hasil().getChildCount());
        assertTrue(status(), status().startsWith("Tidak ada ASN dengan kata \"zzz\". Coba nama"));
    }
}
