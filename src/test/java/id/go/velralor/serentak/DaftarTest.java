/*
 * Tests DaftarActivity, the chat list, for a user signed in to the stub server. bukaSebagaiBudi
 * signs in, opens the screen and waits for rows. The tests cover the user's name and chats,
 * reloading on a pull and again 8 seconds later, not rescheduling a load that ends while the
 * screen is paused, the row, compose and sign-out buttons, and going back to login without a
 * session.
 */
package id.go.velralor.serentak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 2: the chat list. */
@RunWith(RobolectricTestRunner.class)
public class DaftarTest extends DenganPeladen {
    /**
     * The controller is kept so that tests can pause and resume the screen.
     */
    private ActivityController<DaftarActivity> kendali;
    private DaftarActivity a;

    private void bukaSebagaiBudi() throws Exception {
        Peladen.masuk("198503122010011002", "rahasia123");
        kendali = Robolectric.buildActivity(DaftarActivity.class).setup();
        a = kendali.get();
        // Having rows in the list means the first load has finished and been laid out.
        Peladen.tunggu(() -> ((RecyclerView) a.findViewById(R.id.daftar)).getChildCount() > 0);
    }

    @Test
    public void menampilkanPenggunaDanObrolan() throws Exception {
        bukaSebagaiBudi();
        assertEquals("Budi Santoso", ((TextView) a.findViewById(R.id.nama)).getText().toString());
        String layar = Peladen.teks(a.findViewById(R.id.daftar));
        assertTrue(layar, layar.contains("Siti Rahmawati\n"));
        assertTrue(layar, layar.contains("Koordinasi SPBE"));
        assertTrue(layar, layar.contains("Pesan rahasia"));
    }

    @Test
    public void tarikDanDelapanDetikMemuatUlang() throws Exception {
        bukaSebagaiBudi();
        int awal = Peladen.hitung("GET /api/obrolan 200");
        SwipeRefreshLayout geser = a.findViewById(R.id.segar);
        Peladen.tarik(geser);
        // A pull gives one more GET, and the spinner stops once it ends.
        Peladen.tunggu(() -> Peladen.hitung("GET /api/obrolan 200") == awal + 1 && !geser.isRefreshing());
        // Running the main looper's tasks due in the next 8 s triggers the automatic reload, which
        // the next wait counts as a second GET.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        Peladen.tunggu(() -> Peladen.hitung("GET /api/obrolan 200") == awal + 2);
    }

    @Test
    public void muatanYangSelesaiSaatDijedaAtauDitutupTidakMenjadwalUlang() throws Exception {
        bukaSebagaiBudi();
        SwipeRefreshLayout geser = a.findViewById(R.id.segar);
        int awal = Peladen.hitung("GET /api/obrolan 200");
        Peladen.tarik(geser);
        // Pausing right after the pull means the load ends while the screen is paused.
        kendali.pause();
        Peladen.tunggu(() -> !geser.isRefreshing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // The real sleep gives any background request time to reach the server, so a reload
        // scheduled by mistake would show up in the count below.
        Thread.sleep(500);
        assertEquals(awal + 1, Peladen.hitung("GET /api/obrolan 200"));
        kendali.resume();
        Peladen.tunggu(() -> !geser.isRefreshing());
        // Resuming loads once more, and only once.
        assertEquals(awal + 2, Peladen.hitung("GET /api/obrolan 200"));
        // Hands Peladen.tutupSaatMemuat the controller, the refresh view, the request line to
        // watch and the same 8 s wait.
        Peladen.tutupSaatMemuat(kendali, geser, "GET /api/saya 200", Duration.ofSeconds(8));
    }

    @Test
    public void barisTulisDanKeluar() throws Exception {
        bukaSebagaiBudi();
        android.view.View baris = ((RecyclerView) a.findViewById(R.id.daftar)).getChildAt(0);
        baris.performClick();
        Intent obrolan = shadowOf(a).getNextStartedActivity();
        assertEquals(ObrolanActivity.class.getName(), obrolan.getComponent().getClassName());
        assertEquals(((TextView) baris.findViewById(R.id.judul)).getText().toString(), obrolan.getStringExtra("judul"));
        // The id may be any of the three chats, because the test does not fix which row comes
        // first.
        assertTrue(obrolan.getStringExtra("id").matches("t10[123]"));
        a.findViewById(R.id.tulis).performClick();
        assertEquals(DirektoriActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        int keluar = Peladen.hitung("POST /api/keluar 200");
        a.findViewById(R.id.keluar).performClick();
        // Signing out finishes the screen only after its request, so the test waits for that
        // before checking the login screen, the single POST and the cleared session.
        Peladen.tunggu(a::isFinishing);
        assertEquals(MasukActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(keluar + 1, Peladen.hitung("POST /api/keluar 200"));
        assertFalse(Klien.adaSesi());
    }

    @Test
    public void tanpaSesiKembaliKeMasuk() throws Exception {
        // No sign-in happens here, so the screen finds no session, finishes and opens login.
        a = Robolectric.buildActivity(DaftarActivity.class).setup().get();
        Peladen.tunggu(a::isFinishing);
        assertEquals(MasukActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
