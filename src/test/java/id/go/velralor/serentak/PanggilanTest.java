package id.go.velralor.serentak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.DisconnectCause;
import android.telecom.VideoProfile;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 8: the incoming call: ring screen, decline receiver, and the Telecom connection. */
@RunWith(RobolectricTestRunner.class)
public class PanggilanTest extends DenganPeladen {
    private final Application app = RuntimeEnvironment.getApplication();

    private PanggilanMasukActivity dering(String id, boolean video) {
        return Robolectric.buildActivity(PanggilanMasukActivity.class,
                PanggilanMasukActivity.maksud(app, id, "Siti Rahmawati · Bappeda", video)).setup().get();
    }

    private static void tekan(PanggilanMasukActivity a, String label) {
        ArrayList<View> tombol = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(tombol, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        tombol.get(0).performClick();
    }

    @Test
    public void layarDeringLaluJawab() {
        PanggilanMasukActivity a = dering("c-81", true);
        String layar = Peladen.teks(a.getWindow().getDecorView());
        assertTrue(layar, layar.contains("Siti Rahmawati · Bappeda\nPanggilan video Serentak masuk…\nSR\n"));
        assertTrue(PanggilanMasukActivity.sedangTampil("c-81"));
        tekan(a, "Jawab panggilan");
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("c-81", web.getStringExtra("panggilan"));
        assertTrue(web.getBooleanExtra("jawab", false));
        assertTrue(a.isFinishing());
        assertFalse(PanggilanMasukActivity.sedangTampil("c-81"));
    }

    @Test
    public void tolakDikirimKeServer() throws Exception {
        Peladen.masuk("198503122010011002", "rahasia123");
        Klien.salinKeWebView();
        PanggilanMasukActivity a = dering("c-82", false);
        tekan(a, "Tolak panggilan");
        assertTrue(a.isFinishing());
        Peladen.tunggu(() -> Peladen.log().contains("panggilan c-82 tolak u1"));
    }

    @Test
    public void layarMenutupSaatBatalAtauHabisWaktu() {
        PanggilanMasukActivity diam = dering("c-84", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(diam.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(diam.isFinishing());
        PanggilanMasukActivity batal = dering("c-83", false);
        Pemberitahu.hentikanPanggilan(app, "c-83");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(batal.isFinishing());
    }

    /** What Telecom hands the app's ConnectionService for a call that Telepon reported. */
    private Connection sambungan(String id) {
        Bundle info = new Bundle();
        info.putString(Telepon.EKSTRA_JUDUL, "Ahmad Fauzi");
        info.putBoolean(Telepon.EKSTRA_VIDEO, true);
        SambunganLayanan layanan = Robolectric.buildService(SambunganLayanan.class).create().get();
        return layanan.onCreateIncomingConnection(Telepon.akun(app),
                new ConnectionRequest(Telepon.akun(app), Uri.fromParts(Telepon.ID_AKUN, id, null), info));
    }

    @Test
    public void sambunganTelecomBerderingDijawabLaluDiakhiri() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Connection c = sambungan("c-85");
        assertEquals(Connection.STATE_RINGING, c.getState());
        assertEquals("Ahmad Fauzi", c.getCallerDisplayName());
        assertEquals(VideoProfile.STATE_BIDIRECTIONAL, c.getVideoState());
        c.onShowIncomingCallUi();
        assertEquals(1, shadowOf(nm).size());
        c.onAnswer();
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals("c-85", web.getStringExtra("panggilan"));
        assertTrue(web.getBooleanExtra("jawab", false));
        Pemberitahu.hentikanPanggilan(app, "c-85");
        assertEquals(Connection.STATE_DISCONNECTED, c.getState());
        assertEquals(DisconnectCause.REMOTE, c.getDisconnectCause().getCode());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void sambunganTelecomDitolak() throws Exception {
        Peladen.masuk("199001012015032001", "sandi456");
        Klien.salinKeWebView();
        Connection c = sambungan("c-86");
        c.onReject();
        assertEquals(DisconnectCause.REJECTED, c.getDisconnectCause().getCode());
        shadowOf(Looper.getMainLooper()).idle();
        Peladen.tunggu(() -> Peladen.log().contains("panggilan c-86 tolak u2"));
    }
}
