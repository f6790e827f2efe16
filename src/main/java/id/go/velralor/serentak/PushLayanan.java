/*
 * Turns FCM data messages into notifications and call actions and keeps the push token in sync.
 * onMessageReceived dispatches on the jenis field to Pemberitahu. onNewToken stores the token,
 * passes it to the WebView and registers it with the server through daftarkan, which borrows the
 * WebView session cookie.
 */
package id.go.velralor.serentak;

import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Menerima push FCM dari backend Serentak (pesan baru, panggilan suara/video,
 * pembatalan panggilan, panggilan tak terjawab) lalu mengubahnya menjadi
 * notifikasi Android.
 */
public class PushLayanan extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage pesan) {
        Map<String, String> data = pesan.getData();
        String jenis = data.get("jenis");
        // A missing title becomes "Serentak" and a missing body an empty string, so later code
        // never sees null text. Unknown jenis values are ignored.
        String judul = data.get("judul") == null ? "Serentak" : data.get("judul");
        String isi   = data.get("isi") == null ? "" : data.get("isi");

        if ("pesan".equals(jenis)) {
            // For messages an empty body becomes "Pesan baru". Call kinds keep the empty body so
            // tampilPanggilan can pick a voice or video line.
            Pemberitahu.tampil(this, judul, isi.isEmpty() ? "Pesan baru" : isi,
                    data.get("utasId"));
        } else if ("panggilan".equals(jenis)) {
            String idPanggilan = data.get("panggilanId");
            // Only the exact value "video" makes a video call; any other value, or a missing
            // field, means voice.
            boolean video = "video".equals(data.get("jenisPanggilan"));
            Pemberitahu.tampilPanggilan(this, idPanggilan, judul, isi, video);
        } else if ("panggilan-batal".equals(jenis)) {
            // Panggilan dibatalkan dari sisi lain; tutup layar panggilan masuk.
            Pemberitahu.hentikanPanggilan(this, data.get("panggilanId"));
        } else if ("panggilan-tak-terjawab".equals(jenis)) {
            Pemberitahu.tampilTakTerjawab(this, data.get("panggilanId"), judul, isi,
                    data.get("utasId"));
        }
    }

    @Override
    public void onNewToken(String token) {
        // Simpan token, kabarkan ke WebView, lalu daftarkan ke server.
        Pemberitahu.simpanToken(this, token);
        WebActivity.kabarkanToken(token);
        daftarkan(token);
    }

    /**
     * Mendaftarkan token push ke server memakai cookie sesi WebView.
     * Tidak melakukan apa pun bila belum ada sesi.
     */
    static void daftarkan(String token) {
        // Sends the token synchronously with execute(), which blocks the caller for up to the 20 s
        // call timeout. Without a session cookie it returns before making any request. Every error
        // is swallowed, so a failed registration is not retried here.
        try {
            CookieManager cm = CookieManager.getInstance();
            String cookie = cm.getCookie(Klien.ASAL);
            if (cookie == null || cookie.isEmpty()) return;

            OkHttpClient klien = new OkHttpClient.Builder()
                    .callTimeout(20L, TimeUnit.SECONDS)
                    .build();
            JSONObject body = new JSONObject().put("token", token);
            Request.Builder bangun = new Request.Builder()
                    .url(Klien.ASAL + "/api/push")
                    .header("Cookie", cookie)
                    .post(RequestBody.create(body.toString(),
                            MediaType.get("application/json; charset=utf-8")));
            // Closing the response releases the connection; the status code is not checked.
            klien.newCall(bangun.build()).execute().close();
        } catch (Exception ignored) {
        }
    }
}
