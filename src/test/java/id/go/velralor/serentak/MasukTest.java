/*
 * Tests MasukActivity's login against the stub server. The masuk helper fills the form as a user
 * does: ASN by NIP, or citizen by NIK after a tap on jalurWarga. The tests check the WebActivity
 * that follows, the session cookie, the validation and server errors, passing on a url extra only
 * from the app's own origin, and the register and forgot buttons. They also check that a session
 * expires after the Max-Age the server gives and that an existing session skips the form.
 */
package id.go.velralor.serentak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Collections;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: login, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class MasukTest extends DenganPeladen {
    private static MasukActivity buka(Intent maksud) {
        // maksud may be null, for a plain start.
        return Robolectric.buildActivity(MasukActivity.class, maksud).setup().get();
    }

    /** Fills the form as a user does and waits for the screen to go on or show its message. */
    private static Intent masuk(MasukActivity a, boolean asn, String nomor, String sandi) throws Exception {
        if (!asn) a.findViewById(R.id.jalurWarga).performClick();
        ((TextView) a.findViewById(R.id.nip)).setText(nomor);
        ((TextView) a.findViewById(R.id.sandi)).setText(sandi);
        a.findViewById(R.id.masuk).performClick();
        // The helper waits until the screen either moves on or shows its error. It returns the
        // next started activity, or null when only the error appeared.
        Peladen.tunggu(() -> a.isFinishing() || a.findViewById(R.id.galat).getVisibility() == View.VISIBLE);
        return shadowOf(a).getNextStartedActivity();
    }

    private static String galat(MasukActivity a) {
        return ((TextView) a.findViewById(R.id.galat)).getText().toString();
    }

    @Test
    public void nipMasukKeAplikasiWebDenganSesi() throws Exception {
        Intent lanjut = masuk(buka(null), true, "198503122010011002", "rahasia123");
        assertEquals(WebActivity.class.getName(), lanjut.getComponent().getClassName());
        WebActivity web = Robolectric.buildActivity(WebActivity.class, lanjut).setup().get();
        assertEquals(Klien.ASAL + "/app", shadowOf(Peladen.cari(web.getWindow().getDecorView(), android.webkit.WebView.class)).getLastLoadedUrl());
        // The session cookie is checked in the WebView's CookieManager, so the web app gets the
        // session of the native login.
        assertTrue(CookieManager.getInstance().getCookie(Klien.ASAL).contains("serentak_sesi="));
    }

    @Test
    public void nikMasukSebagaiWarga() throws Exception {
        Intent lanjut = masuk(buka(null), false, "1504012345670001", "warga789");
        assertEquals(WebActivity.class.getName(), lanjut.getComponent().getClassName());
    }

    @Test
    public void galatMasukTetapDiLayar() throws Exception {
        int permintaan = Peladen.hitung("POST /api/masuk");
        MasukActivity a = buka(null);
        assertNull(masuk(a, true, "12ab", "x"));
        assertEquals("Tulis NIP Anda, hanya angka.", galat(a));
        assertNull(masuk(a, true, "198503122010011002", ""));
        assertEquals("Kata sandi masih kosong.", galat(a));
        // Letters in the NIP and an empty password are rejected on the device, before any POST is
        // made.
        assertEquals(permintaan, Peladen.hitung("POST /api/masuk"));
        assertNull(masuk(a, true, "198503122010011002", "salah"));
        assertEquals("NIP/NIK atau kata sandi salah.", galat(a));
        // After a server error the login button is enabled again, so the user can retry.
        assertTrue(a.findViewById(R.id.masuk).isEnabled());
        MasukActivity warga = buka(null);
        // A 12-digit NIK is rejected in citizen mode, and the screen stays open.
        assertNull(masuk(warga, false, "150401234567", "warga789"));
        assertEquals("Tulis NIK 16 digit sesuai KTP.", galat(warga));
        assertFalse(warga.isFinishing());
    }

    @Test
    public void alamatLanjutHanyaDariAsalSendiri() throws Exception {
        String undangan = Klien.ASAL + "/?gabung=rapat-7";
        Intent lanjut = masuk(buka(new Intent().putExtra("url", undangan)), true, "199001012015032001", "sandi456");
        assertEquals(undangan, lanjut.getStringExtra("url"));
        // The session is removed because with a session the login screen moves on at once, as
        // denganSesiLangsungLanjut shows, and the second form would never be filled.
        Klien.hapusSesi();
        Intent asing = masuk(buka(new Intent().putExtra("url", "https://lain.example/?gabung=x")),
                true, "199001012015032001", "sandi456");
        // A url on a foreign origin is dropped, not passed on.
        assertNull(asing.getStringExtra("url"));
    }

    @Test
    public void daftarDanLupa() {
        MasukActivity a = buka(null);
        // Register is hidden in ASN mode and only tapped after switching to citizen mode.
        assertEquals(View.GONE, a.findViewById(R.id.daftar).getVisibility());
        a.findViewById(R.id.lupa).performClick();
        assertTrue(galat(a).contains("SIKEPO"));
        a.findViewById(R.id.jalurWarga).performClick();
        a.findViewById(R.id.daftar).performClick();
        Intent daftar = shadowOf(a).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, daftar).setup().get();
        assertEquals(Klien.ASAL + "/?daftar=1", shadowOf(Peladen.cari(web.getWindow().getDecorView(), android.webkit.WebView.class)).getLastLoadedUrl());
    }

    @Test
    public void sesiBerakhirSesuaiUmurDariServer() throws Exception {
        // Klien.siap runs first; the test then reads Klien's private static http client by
        // reflection to reach its cookie jar.
        Klien.siap(RuntimeEnvironment.getApplication());
        Field http = Klien.class.getDeclaredField("http");
        http.setAccessible(true);
        HttpUrl asal = HttpUrl.get(Klien.ASAL);
        // what OkHttp hands the store for a Set-Cookie line
        ((OkHttpClient) http.get(null)).cookieJar().saveFromResponse(asal,
                Collections.singletonList(Cookie.parse(asal, "serentak_sesi=k1; Path=/; Max-Age=2")));
        assertTrue(Klien.adaSesi());
        // 2100 ms is just past the cookie's 2 s Max-Age, so adaSesi turns false.
        Thread.sleep(2100);
        assertFalse(Klien.adaSesi());
    }

    @Test
    public void denganSesiLangsungLanjut() throws Exception {
        Peladen.masuk("197811232005011003", "fauzi789");
        MasukActivity a = buka(null);
        // With a session already present, the screen finishes during setup and goes on to
        // WebActivity.
        assertTrue(a.isFinishing());
        assertEquals(WebActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
