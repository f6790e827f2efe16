package id.go.velralor.serentak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Job 4: the chat screen. */
@RunWith(RobolectricTestRunner.class)
public class ObrolanTest extends DenganPeladen {
    private ActivityController<ObrolanActivity> kendali;
    private ObrolanActivity a;

    @Before
    public void siap() throws Exception {
        Peladen.masuk("198503122010011002", "rahasia123");
    }

    private void buka(String id) throws Exception {
        kendali = Robolectric.buildActivity(ObrolanActivity.class,
                new Intent().putExtra("id", id).putExtra("judul", "…")).setup();
        a = kendali.get();
        Peladen.tunggu(() -> daftar().getChildCount() > 0);
    }

    private RecyclerView daftar() {
        return a.findViewById(R.id.pesan);
    }

    @Test
    public void memuatLaluMengirimTeks() throws Exception {
        buka("t101");
        assertEquals("Siti Rahmawati", ((TextView) a.findViewById(R.id.judul)).getText().toString());
        assertEquals("Analis Kebijakan", ((TextView) a.findViewById(R.id.sub)).getText().toString());
        assertTrue(Peladen.teks(daftar()).contains("Nota Dinas.pdf"));
        int kirim = Peladen.hitung("POST /api/obrolan/t101/pesan");
        // item_pesan uses the ids isi and berkas too: the composer's own are looked up inside it
        TextView isi = a.findViewById(R.id.komposer).findViewById(R.id.isi);
        isi.setText("   ");
        a.findViewById(R.id.kirim).performClick();
        isi.setText("Halo dari uji");
        a.findViewById(R.id.kirim).performClick();
        Peladen.tunggu(() -> Peladen.teks(daftar()).contains("Halo dari uji"));
        assertEquals(kirim + 1, Peladen.hitung("POST /api/obrolan/t101/pesan"));
        assertEquals(1, Peladen.hitung("pesan t101 u1 Halo dari uji"));
    }

    @Test
    public void muatanYangSelesaiSetelahDitutupTidakMenjadwalUlang() throws Exception {
        buka("t101");
        Peladen.tutupSaatMemuat(kendali, a.findViewById(R.id.segar), "GET /api/obrolan/t101 200", Duration.ofSeconds(6));
    }

    @Test
    public void pengumumanHanyaBaca() throws Exception {
        buka("t103");
        assertEquals(View.GONE, a.findViewById(R.id.komposer).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.hanyaBaca).getVisibility());
    }

    private void lampirkan(long besar) throws Exception {
        File f = File.createTempFile("lampiran", ".bin");
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            r.setLength(besar);
        }
        a.findViewById(R.id.komposer).findViewById(R.id.berkas).performClick();
        Intent pilih = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pilih, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    @Test
    public void lampiranMultipartDanBatas40Mb() throws Exception {
        buka("t102");
        int unggah = Peladen.hitung("pesan t102 u1 berkas");
        lampirkan(1234);
        Peladen.tunggu(() -> Peladen.teks(daftar()).contains("berkas\n"));
        assertEquals(unggah + 1, Peladen.hitung("pesan t102 u1 berkas"));
        ShadowToast.reset();
        lampirkan(40L * 1024 * 1024 + 1);
        Peladen.tunggu(() -> "Berkas melebihi 40 MB.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(unggah + 1, Peladen.hitung("pesan t102 u1 berkas"));
    }

    @Test
    public void unduhLewatDownloadManagerDenganSesi() throws Exception {
        buka("t101");
        View berkas = null;
        for (int i = 0; i < daftar().getChildCount(); i++) {
            TextView t = daftar().getChildAt(i).findViewById(R.id.berkas);
            if (t.getVisibility() == View.VISIBLE && "Nota Dinas.pdf".equals(t.getText().toString())) berkas = t;
        }
        berkas.performClick();
        ShadowDownloadManager unduh = shadowOf(RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class));
        assertEquals(1, unduh.getRequestCount());
        DownloadManager.Request r = null;
        for (long id = 0; r == null; id++) r = unduh.getRequest(id); // ids run on across tests
        assertEquals(Uri.parse(Klien.ASAL + "/api/berkas/b1"), shadowOf(r).getUri());
        Pair<String, String> kue = shadowOf(r).getRequestHeaders().get(0);
        assertEquals("Cookie", kue.first);
        assertTrue(kue.second.startsWith("serentak_sesi="));
        assertEquals("Mengunduh Nota Dinas.pdf", ShadowToast.getTextOfLatestToast());
    }
}
