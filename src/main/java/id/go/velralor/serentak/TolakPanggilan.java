/*
 * Handles the reject action from a call notification. It reads the call id, stops that call's
 * notification at once through Pemberitahu, then posts a reject request to the server on a
 * background thread, authenticated with the WebView's stored session cookie. goAsync keeps the
 * broadcast alive until that thread finishes.
 */
package id.go.velralor.serentak;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Aksi Tolak pada notifikasi panggilan. Notifikasi ditutup dulu, baru
 * panggilan ditolak ke server.
 */
public class TolakPanggilan extends BroadcastReceiver {

    public static final String EKSTRA_ID = "panggilan";

    @Override
    public void onReceive(Context context, Intent intent) {
        String idPanggilan = intent.getStringExtra(EKSTRA_ID);
        // Without an id nothing is done, not even closing the notification.
        if (idPanggilan == null || idPanggilan.isEmpty()) return;

        Pemberitahu.hentikanPanggilan(context, idPanggilan);

        // Identitas dibersihkan sebelum dipakai sebagai path URL.
        String idBersih = idPanggilan.replaceAll("[^A-Za-z0-9_-]", "");

        // finish sits in finally, so the pending result is released on every path, including the
        // early return when there is no cookie.
        PendingResult hasil = goAsync();
        new Thread(() -> {
            try {
                String cookie = CookieManager.getInstance()
                        .getCookie(Klien.ASAL);
                // With no session cookie the request is skipped entirely; the notification is
                // already gone.
                if (cookie == null || cookie.isEmpty()) return;

                OkHttpClient klien = new OkHttpClient.Builder()
                        .callTimeout(15, TimeUnit.SECONDS)
                        .build();
                Request permintaan = new Request.Builder()
                        .url(Klien.ASAL + "/api/panggilan/" + idBersih)
                        .header("Cookie", cookie)
                        .post(RequestBody.create(
                                "{\"aksi\":\"tolak\"}",
                                MediaType.get("application/json; charset=utf-8")))
                        .build();
                // The response is closed only to release the connection; its status is never
                // checked.
                klien.newCall(permintaan).execute().close();
            } catch (Exception ignored) {
                // Notifikasi sudah ditutup; kegagalan jaringan diabaikan.
            } finally {
                hasil.finish();
            }
        }).start();
    }
}
