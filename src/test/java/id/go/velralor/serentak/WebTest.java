package id.go.velralor.serentak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.FirebaseApp;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

/** Job 5: the web app and its bridge; job 9: the call in progress that the bridge starts. */
@RunWith(RobolectricTestRunner.class)
public class WebTest extends DenganPeladen {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<WebActivity> kendali;
    private WebActivity a;
    private WebView web;

    @Before
    public void siap() throws Exception {
        Peladen.masuk("198503122010011002", "rahasia123");
    }

    private String buka(Intent maksud) {
        kendali = Robolectric.buildActivity(WebActivity.class, maksud).setup();
        a = kendali.get();
        web = Peladen.cari(a.getWindow().getDecorView(), WebView.class);
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Calls a method of window.SerentakAndroid as the page does, then lets the UI thread run. */
    private Object panggil(String nama, Object... argumen) throws Exception {
        Object hasil = Peladen.jembatan(web, nama, argumen);
        shadowOf(Looper.getMainLooper()).idle();
        return hasil;
    }

    private Intent berikutnya() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void memuatAlamatDenganSesi() {
        assertEquals(Klien.ASAL + "/app", buka(new Intent()));
        assertTrue(CookieManager.getInstance().getCookie(Klien.ASAL).contains("serentak_sesi="));
        assertFalse(FirebaseApp.getApps(app).isEmpty());
        assertEquals("Serentak", app.getSystemService(android.telecom.TelecomManager.class)
                .getPhoneAccount(Telepon.akun(app)).getLabel().toString());
        assertEquals(Klien.ASAL + "/app?panggilan=ab%20c&jawab=1",
                buka(new Intent().putExtra("panggilan", "ab c").putExtra("jawab", true)));
        assertEquals(Klien.ASAL + "/app?buka=t101", buka(new Intent().putExtra("utas", "t101")));
        assertEquals(Klien.ASAL + "/app?gabung=rapat", buka(new Intent().putExtra("url", Klien.ASAL + "/app?gabung=rapat")));
        assertEquals(Klien.ASAL + "/app", buka(new Intent().putExtra("url", "https://lain.example/app")));
    }

    private static WebResourceRequest permintaan(String alamat) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(alamat); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private boolean arahkan(String alamat) {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, permintaan(alamat));
    }

    @Test
    public void halamanGagalMenampilkanLayarPutus() {
        buka(new Intent());
        WebViewClient klien = shadowOf(web).getWebViewClient();
        String alamat = Klien.ASAL + "/app";
        // the order in which the WebView reports a main-frame load that fails
        klien.onPageStarted(web, alamat, null);
        klien.onReceivedError(web, permintaan(alamat), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        klien.onPageFinished(web, alamat);
        String layar = Peladen.teks(a.getWindow().getDecorView());
        assertTrue(layar, layar.contains("Coba lagi"));
        klien.onPageStarted(web, alamat, null);
        klien.onPageFinished(web, alamat);
        assertFalse(Peladen.teks(a.getWindow().getDecorView()).contains("Coba lagi"));
    }

    @Test
    public void hostLainDibukaDiLuarDanHalamanMasukKeLayarAsli() {
        buka(new Intent());
        berikutnya();
        assertFalse(arahkan(Klien.ASAL + "/app/obrolan/t101"));
        assertNull(berikutnya());
        assertTrue(arahkan("https://lain.example/berita"));
        Intent luar = berikutnya();
        assertEquals(Intent.ACTION_VIEW, luar.getAction());
        assertEquals("https://lain.example/berita", luar.getDataString());
        assertTrue(arahkan(Klien.ASAL + "/?gabung=rapat 7"));
        Intent masuk = berikutnya();
        assertEquals(MasukActivity.class.getName(), masuk.getComponent().getClassName());
        assertEquals(Klien.ASAL + "/app?gabung=rapat%207", masuk.getStringExtra("url"));
        assertTrue(a.isFinishing());
        assertFalse(Klien.adaSesi());
    }

    @Test
    public void jembatanIzinDanPengaturan() throws Exception {
        buka(new Intent());
        assertEquals("2.8.2", panggil("versi"));
        assertEquals("", panggil("tokenPush"));
        Pemberitahu.simpanToken(a, "tok-1");
        assertEquals("tok-1", panggil("tokenPush"));
        JSONObject info = new JSONObject((String) panggil("infoNotifikasi"));
        assertFalse(info.getBoolean("izin"));
        assertTrue(info.getBoolean("token"));
        assertEquals("default", panggil("izinNotifikasi"));
        panggil("mintaIzinNotifikasi");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("granted", panggil("izinNotifikasi"));
        berikutnya();
        panggil("bukaPengaturanNotifikasi");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, berikutnya().getAction());
        panggil("bukaPengaturanBaterai");
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, berikutnya().getAction());
        panggil("bukaPengaturanLayarPenuh");
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, berikutnya().getAction());
        panggil("layarAman", true);
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        panggil("layarAman", false);
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void bukaBerkasHanyaJalurBerkas() throws Exception {
        buka(new Intent());
        berikutnya();
        panggil("bukaBerkas", "https://lain.example/api/berkas/b1", "x.pdf", "application/pdf");
        assertNull(berikutnya());
        panggil("bukaBerkas", "/api/berkas/b1", "Nota Dinas.pdf", "application/pdf");
        Intent berkas = berikutnya();
        assertEquals(BerkasActivity.class.getName(), berkas.getComponent().getClassName());
        assertEquals("/api/berkas/b1", berkas.getStringExtra("jalur"));
        assertEquals("Nota Dinas.pdf", berkas.getStringExtra("nama"));
    }

    @Test
    public void beriTahuHanyaSaatDiLatar() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        buka(new Intent());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        panggil("beriTahu", "Siti", "Halo", "t101");
        assertEquals(0, shadowOf(nm).size());
        kendali.pause();
        panggil("beriTahu", "Siti", "Halo", "t101");
        assertEquals(1, shadowOf(nm).size());
        assertEquals("Siti", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
        Intent buka = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("t101", buka.getStringExtra("utas"));
    }

    @Test
    public void panggilanMasukDariJembatan() throws Exception {
        buka(new Intent());
        berikutnya();
        assertEquals(false, panggil("panggilanMasuk", "", "Siti", true));
        assertEquals(true, panggil("panggilanMasuk", "web-1<>", "Siti", true));
        Intent layar = berikutnya();
        assertEquals(PanggilanMasukActivity.class.getName(), layar.getComponent().getClassName());
        assertEquals("web-1", layar.getStringExtra("id"));
        assertTrue(layar.getBooleanExtra("video", false));
        panggil("panggilanMasukSelesai", "web-1");
        panggil("panggilanMasuk", "web-1", "Siti", true);
        assertNull(berikutnya());
    }

    @Test
    public void panggilanBerlangsungDariJembatan() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PowerManager daya = app.getSystemService(PowerManager.class);
        shadowOf(daya).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        AudioManager audio = app.getSystemService(AudioManager.class);
        buka(new Intent());
        panggil("panggilanMulai", "Siti Rahmawati", false);
        Intent layanan = shadowOf(app).getNextStartedService();
        assertEquals(PanggilanLayanan.class.getName(), layanan.getComponent().getClassName());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        panggil("pengeras", true);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        PanggilanLayanan jalan = Robolectric.buildService(PanggilanLayanan.class, layanan).create().startCommand(0, 1).get();
        assertEquals("Siti Rahmawati", shadowOf(jalan).getLastForegroundNotification().extras.getString("android.title"));
        assertFalse(shadowOf(jalan).isStoppedBySelf());

        panggil("panggilanSelesai");
        assertEquals(PanggilanLayanan.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void akhiriDariNotifikasiDanTanpaIzinMikrofon() throws Exception {
        buka(new Intent());
        panggil("panggilanMulai", "Siti Rahmawati", true);
        assertNull(shadowOf(app).getNextStartedService());
        PanggilanLayanan tanpaIzin = Robolectric.buildService(PanggilanLayanan.class,
                new Intent(app, PanggilanLayanan.class)).create().startCommand(0, 1).get();
        assertTrue(shadowOf(tanpaIzin).isStoppedBySelf());
        PanggilanLayanan akhiri = Robolectric.buildService(PanggilanLayanan.class,
                new Intent(app, PanggilanLayanan.class).setAction("id.go.velralor.serentak.AKHIRI_PANGGILAN"))
                .create().startCommand(0, 2).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(akhiri).isStoppedBySelf());
        assertEquals("window.__serentakAkhiriPanggilan&&window.__serentakAkhiriPanggilan()",
                shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void pemilihBerkasMengembalikanBerkasTerpilih() throws Exception {
        buka(new Intent());
        Uri[][] diterima = new Uri[1][];
        ValueCallback<Uri[]> balik = nilai -> diterima[0] = nilai;
        WebChromeClient.FileChooserParams opsi = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"application/pdf"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, balik, opsi));
        Intent pilih = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent isi = pilih.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", isi.getType());
        Uri berkas = Uri.parse("content://dokumen/nota.pdf");
        shadowOf(a).receiveResult(pilih, Activity.RESULT_OK, new Intent().setData(berkas));
        assertEquals(berkas, diterima[0][0]);
    }
}
