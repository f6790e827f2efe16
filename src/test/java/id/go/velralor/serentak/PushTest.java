package id.go.velralor.serentak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 7: push messages and tokens, handed to PushLayanan the way firebase-messaging does. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends DenganPeladen {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private PushLayanan layanan;

    @Before
    public void siap() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        layanan = Robolectric.buildService(PushLayanan.class).create().get();
    }

    /** An FCM data message as the library's receiver intent carries it. */
    private void terima(String... kunciNilai) {
        Intent pesan = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < kunciNilai.length; i += 2) pesan.putExtra(kunciNilai[i], kunciNilai[i + 1]);
        layanan.handleIntent(pesan);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification satu() {
        assertEquals(1, shadowOf(nm).size());
        return shadowOf(nm).getAllNotifications().get(0);
    }

    @Test
    public void pesanMenjadiPemberitahuan() {
        terima("jenis", "pesan", "judul", "Siti Rahmawati", "utasId", "t101");
        Notification n = satu();
        assertEquals(Pemberitahu.KANAL_PESAN, n.getChannelId());
        assertEquals("Siti Rahmawati", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pesan baru", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("t101", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("utas"));
        terima("jenis", "lain", "judul", "x");
        assertEquals(1, shadowOf(nm).size());
        nm.cancelAll();
        Pemberitahu.latarDepan = true;
        terima("jenis", "pesan", "judul", "Siti Rahmawati", "isi", "Halo");
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void panggilanBerderingLaluBatal() {
        terima("jenis", "panggilan", "panggilanId", "p-71", "judul", "Ahmad Fauzi", "jenisPanggilan", "video");
        Notification n = satu();
        assertEquals(Pemberitahu.KANAL_PANGGILAN, n.getChannelId());
        assertEquals("Panggilan video masuk", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
        assertEquals(PanggilanMasukActivity.class.getName(),
                shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        terima("jenis", "panggilan", "panggilanId", "p-71", "judul", "Ahmad Fauzi");
        assertEquals(1, shadowOf(nm).size());
        terima("jenis", "panggilan-batal", "panggilanId", "p-71");
        assertEquals(0, shadowOf(nm).size());
        terima("jenis", "panggilan", "panggilanId", "p-71", "judul", "Ahmad Fauzi");
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void hanya40PanggilanBerakhirDiingat() {
        for (int i = 0; i <= 40; i++) Pemberitahu.hentikanPanggilan(app, "akhir-" + i);
        terima("jenis", "panggilan", "panggilanId", "akhir-1", "judul", "Siti");
        assertEquals(0, shadowOf(nm).size());
        terima("jenis", "panggilan", "panggilanId", "akhir-0", "judul", "Siti");
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void panggilanDiLatarDepanMembukaLayarDering() {
        Pemberitahu.latarDepan = true;
        terima("jenis", "panggilan", "panggilanId", "p-72", "judul", "Ahmad Fauzi");
        Intent layar = shadowOf(app).getNextStartedActivity();
        assertEquals(PanggilanMasukActivity.class.getName(), layar.getComponent().getClassName());
        assertEquals("p-72", layar.getStringExtra(PanggilanMasukActivity.EKSTRA_ID));
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void takTerjawabMengakhiriDeringLaluMemberiTahu() {
        terima("jenis", "panggilan", "panggilanId", "p-73", "judul", "Siti Rahmawati");
        assertEquals(Pemberitahu.KANAL_PANGGILAN, satu().getChannelId());
        terima("jenis", "panggilan-tak-terjawab", "panggilanId", "p-73", "judul", "Siti Rahmawati",
                "isi", "Panggilan tak terjawab", "utasId", "t101");
        Notification n = satu();
        assertEquals(Pemberitahu.KANAL_PESAN, n.getChannelId());
        assertEquals("Panggilan tak terjawab", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void tokenBaruDidaftarkanDenganSesi() throws Exception {
        layanan.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-tanpa-sesi"));
        assertEquals("tok-tanpa-sesi", Pemberitahu.token(app));
        assertEquals(0, Peladen.hitung("tok-tanpa-sesi"));
        Peladen.masuk("199001012015032001", "sandi456");
        Klien.salinKeWebView();
        layanan.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-siti:1"));
        assertEquals(1, Peladen.hitung("token push u2 tok-siti:1"));
        assertNotEquals("", Pemberitahu.token(app));
    }
}
