/*
 * Routes every network call through one shared OkHttp client aimed at the fixed origin ASAL. siap
 * builds that client once; get, kirim and unggah build requests from a path, and baca runs them
 * synchronously. baca returns the body text or throws Galat with the HTTP status. Cookies pass
 * through TokoKue, which keeps them as text lines in SharedPreferences so a login survives
 * restarts and can be copied into the WebView. Calls block the calling thread, and siap must run
 * first or baca fails on a null client.
 */
package id.go.velralor.serentak;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

// Klien jaringan tunggal; cookie sesi disimpan di SharedPreferences.
public final class Klien {

    /**
     * Paths are joined to this origin by plain string concatenation, so they must start with "/".
     */
    public static final String ASAL = System.getProperty("serentak.asal", "https://obrolan.example");

    // Satu klien bersama menjaga kolam sambungan dan kue sesi.
    private static OkHttpClient http;
    /**
     * Stays null until siap runs; the helpers that read it return empty or false in that case.
     */
    private static TokoKue toko;
    /**
     * The name of the session cookie, used to detect a session already stored in the WebView.
     */
    private static final String NAMA_SESI = "serentak_sesi";
    private static final MediaType JSON =
            MediaType.get("application/json; charset=utf-8");

    private Klien() {
    }

    /**
     * Signals an HTTP failure and carries its status code. Because it extends IOException, callers
     * catching IOException also receive it.
     */
    public static final class Galat extends IOException {
        public final int kode;

        Galat(int kode, String pesan) {
            super(pesan);
            this.kode = kode;
        }
    }

    /**
     * Synchronized and runs only once, so later calls are ignored even with a different context.
     * Only the application context is kept.
     */
    public static synchronized void siap(Context konteks) {
        if (http != null) {
            return;
        }
        toko = new TokoKue(konteks.getApplicationContext());
        http = new OkHttpClient.Builder()
                .cookieJar(toko)
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(45, TimeUnit.SECONDS)
                .build();
    }

    /**
     * There is a session if the store holds an unexpired cookie or the WebView already has the
     * session cookie.
     */
    public static boolean adaSesi() {
        return (toko != null && toko.ada()) || webPunyaSesi();
    }

    private static boolean webPunyaSesi() {
        // Sesi bisa sudah ada di penyimpanan cookie WebView.
        try {
            String cookie = CookieManager.getInstance().getCookie(ASAL);
            return cookie != null && cookie.contains(NAMA_SESI + "=");
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Clears only the stored cookies; the WebView's cookies are left as they are.
     */
    public static void hapusSesi() {
        if (toko != null) {
            toko.kosong();
        }
    }

    public static String kue() {
        return toko == null ? "" : toko.header();
    }

    // Salin cookie tersimpan ke WebView bila WebView belum punya sesi.
    public static void salinKeWebView() {
        // An existing WebView session is not overwritten. Each stored line gets Secure when the
        // origin is https, plus HttpOnly and SameSite=Lax, and flush writes them to storage.
        if (toko == null) return;
        if (webPunyaSesi()) return;
        CookieManager ck = CookieManager.getInstance();
        for (String baris : toko.barisMentah()) {
            ck.setCookie(ASAL, baris + (ASAL.startsWith("https://") ? "; Secure" : "")
                    + "; HttpOnly; SameSite=Lax");
        }
        ck.flush();
    }

    public static String get(String alamat) throws IOException {
        return kirim("GET", alamat, null);
    }

    public static String kirim(String metode, String alamat, String isi) throws IOException {
        Request.Builder permintaan = new Request.Builder().url(ASAL + alamat);
        // GET sends no body; every other method sends JSON, with "{}" when isi is null.
        if (!"GET".equals(metode)) {
            permintaan.method(metode, RequestBody.create(isi == null ? "{}" : isi, JSON));
        }
        return baca(permintaan.build());
    }

    /**
     * Sends a multipart form with the file under "berkas" and an empty "isi" field. A missing type
     * falls back to application/octet-stream.
     */
    public static String unggah(String alamat, String nama, String jenis, byte[] data)
            throws IOException {
        RequestBody isi = RequestBody.create(data,
                MediaType.parse(jenis == null || jenis.isEmpty() ? "application/octet-stream" : jenis));
        RequestBody majemuk = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("berkas", nama, isi)
                .addFormDataPart("isi", "")
                .build();
        return baca(new Request.Builder().url(ASAL + alamat).post(majemuk).build());
    }

    private static String baca(Request permintaan) throws IOException {
        // The body is read in full before the status check, so an error response can supply its
        // own message. try-with-resources closes the response.
        try (Response balasan = http.newCall(permintaan).execute()) {
            String teks = balasan.body() == null ? "" : balasan.body().string();
            if (!balasan.isSuccessful()) {
                String pesan = "Server menolak permintaan.";
                try {
                    // The message is taken from the "galat" field; a body that is not JSON, or has
                    // no such field, keeps the default text.
                    pesan = new JSONObject(teks).optString("galat", pesan);
                } catch (Exception ignored) {
                }
                throw new Galat(balasan.code(), pesan);
            }
            return teks;
        }
    }

    /**
     * Keeps cookies keyed by name only, ignoring domain and path, as Set-Cookie-style lines joined
     * with newlines under the key "baris".
     */
    private static final class TokoKue implements CookieJar {

        // Menyimpan cookie sesi agar aplikasi tetap masuk setelah tertutup.
        private final SharedPreferences simpan;

        TokoKue(Context konteks) {
            simpan = konteks.getSharedPreferences("serentak-kue", Context.MODE_PRIVATE);
        }

        synchronized boolean ada() {
            return !muat().isEmpty();
        }

        synchronized void kosong() {
            simpan.edit().remove("baris").apply();
        }

        /**
         * Rebuilds each cookie as a line with its remaining lifetime, never less than 1 second.
         * For example, a cookie expiring in 90.5 s gives Max-Age=90.
         */
        synchronized List<String> barisMentah() {
            List<String> hasil = new ArrayList<>();
            for (Cookie c : muat()) {
                StringBuilder sb = new StringBuilder(c.name()).append('=').append(c.value())
                        .append("; Path=").append(c.path());
                if (c.persistent()) {
                    long detik = Math.max(1, (c.expiresAt() - System.currentTimeMillis()) / 1000);
                    sb.append("; Max-Age=").append(detik);
                }
                hasil.add(sb.toString());
            }
            return hasil;
        }

        /**
         * Renders the cookies as a request header, for example "a=1; b=2", or an empty string when
         * there are none.
         */
        synchronized String header() {
            StringBuilder hasil = new StringBuilder();
            for (Cookie c : muat()) {
                if (hasil.length() > 0) {
                    hasil.append("; ");
                }
                hasil.append(c.name()).append('=').append(c.value());
            }
            return hasil.toString();
        }

        @Override
        public synchronized void saveFromResponse(HttpUrl url, List<Cookie> baru) {
            // Gabungkan cookie baru dengan yang tersimpan; yang kedaluwarsa dihapus.
            Map<String, String> aktif = baris();
            for (Cookie cookie : baru) {
                if (cookie.expiresAt() < System.currentTimeMillis()) {
                    aktif.remove(cookie.name());
                    continue;
                }
                StringBuilder raw = new StringBuilder();
                raw.append(cookie.name()).append('=').append(cookie.value());
                raw.append("; Path=").append(cookie.path());
                if (cookie.persistent()) {
                    // Stored as a date: a Max-Age would start the lifetime again on each load.
                    raw.append("; Expires=").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(
                            Instant.ofEpochMilli(cookie.expiresAt()).atZone(ZoneOffset.UTC)));
                }
                aktif.put(cookie.name(), raw.toString());
            }
            simpan.edit().putString("baris", String.join("\n", aktif.values())).apply();
        }

        @Override
        public synchronized List<Cookie> loadForRequest(HttpUrl url) {
            return muat();
        }

        /**
         * Parses each line against ASAL and drops lines that fail to parse or have expired.
         * Dropped lines stay in storage until the next save.
         */
        private List<Cookie> muat() {
            List<Cookie> hasil = new ArrayList<>();
            HttpUrl asal = HttpUrl.get(ASAL);
            for (String raw : baris().values()) {
                Cookie cookie = Cookie.parse(asal, raw);
                if (cookie != null && cookie.expiresAt() >= System.currentTimeMillis()) {
                    hasil.add(cookie);
                }
            }
            return hasil;
        }

        /**
         * Keys each line by the text before its first '='; lines with no '=', or that start with
         * one, are skipped.
         */
        private Map<String, String> baris() {
            Map<String, String> hasil = new LinkedHashMap<>();
            String data = simpan.getString("baris", "");
            if (data == null || data.isEmpty()) {
                return hasil;
            }
            for (String baris : data.split("\n")) {
                int nama = baris.indexOf('=');
                if (nama > 0) {
                    hasil.put(baris.substring(0, nama), baris);
                }
            }
            return hasil;
        }
    }
}
