/*
 * Runs a chat web app inside one WebView and connects it to Android features such as
 * notifications, calls, permissions, file upload, camera capture and downloads. onCreate stacks
 * three full-size layers: the WebView, a disconnect screen and a fullscreen video container. It
 * then configures the WebView and cookies, installs the JavaScript object "SerentakAndroid", the
 * navigation and chrome clients, and loads a start URL built from intent extras or restores saved
 * state. Web prompts become Android permission requests or activity launches, and their pending
 * callbacks wait in fields until onRequestPermissionsResult or onActivityResult settles them. A
 * static weak reference to the live instance lets static entry points push events into the page.
 * Call audio and proximity state is kept between mulaiPanggilan and selesaiPanggilan.
 */
package id.go.velralor.serentak;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class WebActivity extends Activity {
    /**
     * Intent extra keys used by alamatAwal, onNewIntent and aturLayarPanggilan to choose the start
     * URL, the thread to open, a call to show or answer, and registration mode.
     */
    public static final String EKSTRA_URL = "url";
    public static final String EKSTRA_UTAS = "utas";
    public static final String EKSTRA_DAFTAR = "daftar";
    public static final String EKSTRA_PANGGILAN = "panggilan";
    public static final String EKSTRA_JAWAB = "jawab";
    /**
     * True only in the "play" build flavour. It decides whether mintaBebasBateraiSekali skips the
     * battery request, and which settings screen bukaPengaturanBaterai opens.
     */
    private static final boolean SALURAN_PLAY = "play".equals(BuildConfig.FLAVOR);
    /**
     * Holds the live instance for the static methods akhiriPanggilanDariNotifikasi and
     * kabarkanToken. It is weak so a destroyed activity can still be collected, and onDestroy
     * clears it only while it still points at that instance, so a newer instance keeps its entry.
     */
    private static WeakReference<WebActivity> aktif = new WeakReference<>(null);

    private WebView web;
    private LinearLayout putus;
    private FrameLayout layarPenuh;
    private View tampilanPenuh;
    private WebChromeClient.CustomViewCallback akhiriPenuh;
    private ValueCallback<Uri[]> unggah;
    private WebChromeClient.FileChooserParams parameterUnggah;
    private Uri fotoKamera;
    private PermissionRequest izinTertunda;
    private GeolocationPermissions.Callback lokasiTertunda;
    private String asalLokasi;
    private boolean modeDaftar;
    private boolean dalamPanggilan;
    private boolean panggilanVideo;
    private boolean pengerasNyala;
    private int modeAudioLama = AudioManager.MODE_NORMAL;
    private PowerManager.WakeLock kunciJarak;
    /**
     * Volatile because the bridge method beriTahu reads it on a WebView background thread, while
     * onResume and onPause write it on the UI thread.
     */
    private volatile boolean diLatar;
    /**
     * Set when the battery settings screen is opened, so the fullscreen-intent prompt shows in
     * onResume after the user returns instead of on top of that screen.
     */
    private boolean lanjutLayarPenuh;

    private static final int KODE_BERKAS = 41;
    private static final int KODE_KAMERA = 42;
    private static final int IZIN_MEDIA = 51;
    private static final int IZIN_LOKASI = 52;
    private static final int IZIN_KAMERA_UNGGAH = 53;
    private static final int IZIN_NOTIFIKASI = 54;
    /**
     * Installs itself at most once per document, guarded by window.__serentakAndroid. It redefines
     * document.hidden and visibilityState to follow window.__latar. window.__setLatar fires
     * visibilitychange only when the value really changes, so repeated calls with the same state
     * send no extra events.
     */
    private static final String SKRIP_LATAR =
        "(function(){if(!window.__serentakAndroid){window.__serentakAndroid=true;window.__latar=false;"
        + "try{Object.defineProperty(Document.prototype,'hidden',{configurable:true,get:function(){return !!window.__latar}});"
        + "Object.defineProperty(Document.prototype,'visibilityState',{configurable:true,get:function(){return window.__latar?'hidden':'visible'}});"
        + "}catch(e){}window.__setLatar=function(v){if(window.__latar===v)return;window.__latar=v;"
        + "document.dispatchEvent(new Event('visibilitychange'))};}})();";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle simpanan) {
        super.onCreate(simpanan);
        Klien.siap(this);
        Telepon.daftar(this);
        modeDaftar = getIntent().getBooleanExtra(EKSTRA_DAFTAR, false);
        // The activity may show over the lock screen and turn the screen on only when it was
        // started for a call.
        aturLayarPanggilan(getIntent());
        String idPanggilan = getIntent().getStringExtra(EKSTRA_PANGGILAN);
        // Stops the ringing notification for the call this launch was opened for.
        if (idPanggilan != null && !idPanggilan.isEmpty()) Pemberitahu.hentikanPanggilan(this, idPanggilan);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        FrameLayout akar = new FrameLayout(this);
        akar.setBackgroundColor(getColor(R.color.kertas));
        web = new WebView(this);
        akar.addView(web, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Later children draw on top, so the disconnect screen covers the WebView and the
        // fullscreen container covers both.
        putus = bangunLayarPutus();
        akar.addView(putus, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        layarPenuh = new FrameLayout(this);
        layarPenuh.setBackgroundColor(Color.BLACK);
        layarPenuh.setVisibility(View.GONE);
        akar.addView(layarPenuh, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(akar);

        WebSettings pengaturan = web.getSettings();
        pengaturan.setJavaScriptEnabled(true);
        pengaturan.setDomStorageEnabled(true);
        pengaturan.setDatabaseEnabled(true);
        pengaturan.setMediaPlaybackRequiresUserGesture(false);
        pengaturan.setGeolocationEnabled(true);
        pengaturan.setAllowFileAccess(false);
        pengaturan.setAllowContentAccess(true);
        pengaturan.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Appends a marker and the app version to the stock user agent, so the server can tell the
        // app apart from a plain browser; unduh sends this same string.
        pengaturan.setUserAgentString(pengaturan.getUserAgentString() + " SerentakAndroid/" + versi());
        pengaturan.setOffscreenPreRaster(true);

        CookieManager kue = CookieManager.getInstance();
        kue.setAcceptCookie(true);
        // First-party cookies carry the session; third-party cookies are refused for this WebView.
        kue.setAcceptThirdPartyCookies(web, false);
        Klien.salinKeWebView();

        web.addJavascriptInterface(new Jembatan(), "SerentakAndroid");
        web.setWebViewClient(new KlienWeb());
        web.setWebChromeClient(new KlienChrome());
        // The user agent and content length from the download callback are ignored; unduh reads
        // the user agent from the settings instead.
        web.setDownloadListener((url, ua, cd, mime, panjang) -> unduh(url, cd, mime));
        siapkanKanal();
        // Registered before ambilTokenPush, so kabarkanToken can reach this instance when the
        // token comes back.
        aktif = new WeakReference<>(this);
        ambilTokenPush();
        // Registration mode skips the startup chain of notification, battery and fullscreen
        // prompts.
        if (!modeDaftar) mintaIzinAwal();

        // A saved bundle restores the WebView's own back/forward history instead of loading the
        // start page again.
        if (simpanan != null) web.restoreState(simpanan);
        else web.loadUrl(alamatAwal(getIntent()));
    }

    /**
     * Picks the start URL by priority: an explicit URL on the server host, then a call ID, then a
     * thread ID, then the default page. For example, the call extra "ab c" with answer=true gives
     * "/app?panggilan=ab%20c&jawab=1". An empty call ID is skipped, but an empty thread ID still
     * counts because only null is checked.
     */
    private String alamatAwal(Intent maksud) {
        String url = maksud.getStringExtra(EKSTRA_URL);
        if (alamatServer(url)) return url;

        String panggilan = maksud.getStringExtra(EKSTRA_PANGGILAN);
        if (panggilan != null && !panggilan.isEmpty()) {
            return Klien.ASAL + "/app?panggilan=" + Uri.encode(panggilan)
                + (maksud.getBooleanExtra(EKSTRA_JAWAB, false) ? "&jawab=1" : "");
        }

        String utas = maksud.getStringExtra(EKSTRA_UTAS);
        if (utas != null) return Klien.ASAL + "/app?buka=" + Uri.encode(utas);
        return Klien.ASAL + (modeDaftar ? "/?daftar=1" : "/app");
    }

    @Override
    protected void onNewIntent(Intent maksud) {
        super.onNewIntent(maksud);
        String utas = maksud.getStringExtra(EKSTRA_UTAS);
        String url = maksud.getStringExtra(EKSTRA_URL);
        String panggilan = maksud.getStringExtra(EKSTRA_PANGGILAN);
        aturLayarPanggilan(maksud);
        if (panggilan != null && !panggilan.isEmpty()) {
            // Every character outside [A-Za-z0-9_-] is removed because the ID is pasted into a
            // JavaScript string literal; "a'b);x" becomes "abx". hentikanPanggilan still receives
            // the raw ID.
            String token = panggilan.replaceAll("[^A-Za-z0-9_-]", "");
            boolean jawab = maksud.getBooleanExtra(EKSTRA_JAWAB, false);
            Pemberitahu.hentikanPanggilan(this, panggilan);
            web.evaluateJavascript(
                "window.__serentakPanggilan?window.__serentakPanggilan('" + token + "'," + jawab
                    + "):location.assign('/app?panggilan=" + token + (jawab ? "&jawab=1" : "") + "')",
                null);
        } else if (utas != null) {
            String token = utas.replaceAll("[^A-Za-z0-9_-]", "");
            web.evaluateJavascript(
                "window.__serentakBuka?window.__serentakBuka('" + token + "'):location.assign('/app?buka=" + token + "')",
                null);
        } else if (alamatServer(url)) {
            web.loadUrl(url);
        }
    }

    /**
     * True only when both the scheme and the host match the server URL, ignoring case; port and
     * path are not compared. A null URL, or one without a host such as "mailto:x", gives false, so
     * onNewIntent ignores it and alamatAwal falls through to the other extras.
     */
    private boolean alamatServer(String url) {
        if (url == null) return false;
        Uri alamat = Uri.parse(url);
        Uri server = Uri.parse(Klien.ASAL);
        return server.getScheme().equalsIgnoreCase(alamat.getScheme())
            && alamat.getHost() != null
            && server.getHost().equalsIgnoreCase(alamat.getHost());
    }

    @Override
    protected void onResume() {
        // Tells the page and Pemberitahu that the app is in the foreground and clears message
        // notifications. If battery settings were opened earlier, it continues with the fullscreen
        // prompt.
        super.onResume();
        diLatar = false;
        Pemberitahu.latarDepan = true;
        aturLatar(false);
        Pemberitahu.bersihkanPesan(this);
        if (lanjutLayarPenuh) {
            lanjutLayarPenuh = false;
            mintaLayarPenuhSekali();
        }
    }

    @Override
    protected void onPause() {
        diLatar = true;
        Pemberitahu.latarDepan = false;
        aturLatar(true);
        // Flushes cookies to storage while pausing, so the web session survives if the process is
        // then killed.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle keluaran) {
        super.onSaveInstanceState(keluaran);
        // Pairs with restoreState in onCreate; the WebView writes its history into the same
        // bundle.
        web.saveState(keluaran);
    }

    @Override
    protected void onDestroy() {
        // Ends any active call first, so the audio mode, wake lock and call service are released
        // before the WebView is destroyed.
        if (dalamPanggilan) selesaiPanggilan();
        if (aktif.get() == this) aktif = new WeakReference<>(null);
        Pemberitahu.latarDepan = false;
        web.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes fullscreen video first, then steps back in web history, and otherwise moves
        // the task to the background instead of finishing, which keeps the page and any call
        // alive.
        if (tampilanPenuh != null) akhiriLayarPenuh();
        else if (web.canGoBack()) web.goBack();
        else moveTaskToBack(true);
    }

    private void aturLayarPanggilan(Intent maksud) {
        // Only the presence of the call extra counts; an empty ID still enables lock-screen
        // display. On API levels below 27 nothing changes.
        boolean pemanggilan = maksud != null && maksud.getStringExtra(EKSTRA_PANGGILAN) != null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(pemanggilan);
            setTurnScreenOn(pemanggilan);
        }
    }

    /**
     * Static so notification code can end a call without holding the activity. It does nothing
     * when no live instance exists, and it posts to the UI thread because WebView calls must run
     * there.
     */
    static void akhiriPanggilanDariNotifikasi() {
        WebActivity wa = aktif.get();
        if (wa == null) return;
        wa.runOnUiThread(() -> wa.web.evaluateJavascript(
            "window.__serentakAkhiriPanggilan&&window.__serentakAkhiriPanggilan()", null));
    }

    /**
     * The first call of a session saves the current audio mode, switches to communication mode,
     * routes the volume keys to the call stream and keeps the screen on. Video calls start on the
     * speaker, voice calls on the earpiece. A repeat call, for example a switch to video, keeps
     * the earlier speaker choice and updates only panggilanVideo.
     */
    private void mulaiPanggilan(String nama, boolean video) {
        AudioManager audio = getSystemService(AudioManager.class);
        if (!dalamPanggilan) {
            dalamPanggilan = true;
            pengerasNyala = video;
            if (audio != null) {
                modeAudioLama = audio.getMode();
                audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        panggilanVideo = video;
        aturPengeras(pengerasNyala);
        PanggilanLayanan.mulai(this, nama, video);
    }

    /**
     * Does nothing outside a call, so a repeat call, or the one from onDestroy after the page
     * already ended the call, is harmless.
     */
    private void selesaiPanggilan() {
        if (!dalamPanggilan) return;
        dalamPanggilan = false;
        lepasKunciJarak();
        AudioManager audio = getSystemService(AudioManager.class);
        if (audio != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio.clearCommunicationDevice();
            else audio.setSpeakerphoneOn(false);
            // If the saved mode was itself communication mode, NORMAL is restored instead, so the
            // device does not stay in call mode.
            audio.setMode(modeAudioLama == AudioManager.MODE_IN_COMMUNICATION
                ? AudioManager.MODE_NORMAL : modeAudioLama);
        }
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false);
            setTurnScreenOn(false);
        }
        PanggilanLayanan.berhenti(this);
    }

    /**
     * On API 31+ the built-in speaker is chosen from the communication devices only when the
     * speaker is on and no headset is connected; otherwise the choice is cleared and system
     * routing decides. Then a voice call with the speaker off takes the proximity lock, and any
     * other case releases it. For example, voice call with speaker off takes the lock; voice call
     * with speaker on or any video call releases it.
     */
    private void aturPengeras(boolean nyala) {
        pengerasNyala = nyala;
        AudioManager audio = getSystemService(AudioManager.class);
        if (audio != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AudioDeviceInfo tujuan = null;
                if (nyala && !adaHeadset(audio)) {
                    for (AudioDeviceInfo perangkat : audio.getAvailableCommunicationDevices()) {
                        if (perangkat.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) tujuan = perangkat;
                    }
                }
                if (tujuan != null) audio.setCommunicationDevice(tujuan);
                else audio.clearCommunicationDevice();
            } else {
                audio.setSpeakerphoneOn(nyala && !adaHeadset(audio));
            }
        }
        if (!nyala && !panggilanVideo) pasangKunciJarak();
        else lepasKunciJarak();
    }

    /**
     * Counts wired, Bluetooth SCO and USB headsets, and BLE headsets only on API 31+, because that
     * device type does not exist on earlier levels.
     */
    private boolean adaHeadset(AudioManager audio) {
        for (AudioDeviceInfo perangkat : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int tipe = perangkat.getType();
            if (tipe == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || tipe == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || tipe == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || tipe == AudioDeviceInfo.TYPE_USB_HEADSET
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && tipe == AudioDeviceInfo.TYPE_BLE_HEADSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * At most one lock exists at a time, and nothing happens when the device has no proximity wake
     * lock. The lock is not reference counted, so a single release frees it.
     */
    private void pasangKunciJarak() {
        if (kunciJarak != null) return;
        PowerManager pwr = getSystemService(PowerManager.class);
        if (pwr == null || !pwr.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return;
        kunciJarak = pwr.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "serentak:panggilan");
        kunciJarak.setReferenceCounted(false);
        kunciJarak.acquire();
    }

    private void lepasKunciJarak() {
        PowerManager.WakeLock kunci = kunciJarak;
        if (kunci == null) return;
        // Releasing with this flag keeps the screen off until the proximity sensor reports that
        // nothing is near.
        if (kunci.isHeld()) kunci.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
        kunciJarak = null;
    }

    private void aturLatar(boolean latar) {
        if (web != null) {
            web.evaluateJavascript(SKRIP_LATAR + "window.__setLatar&&window.__setLatar(" + latar + ")", null);
        }
    }

    /**
     * Carries only the "gabung" query value over to the app page; for example "/?gabung=X Y"
     * becomes "/app?gabung=X%20Y". With no such parameter it returns null, and no target is passed
     * on.
     */
    private String tujuanUndangan(Uri alamat) {
        String gabung = alamat.getQueryParameter("gabung");
        return gabung == null ? null : Klien.ASAL + "/app?gabung=" + Uri.encode(gabung);
    }

    private boolean halamanMasuk(Uri alamat) {
        String path = alamat.getPath() == null ? "/" : alamat.getPath();
        return Klien.ASAL.startsWith(alamat.getScheme() + "://" + alamat.getHost())
            && ("/".equals(path) || path.isEmpty());
    }

    /**
     * Clears the stored session and every WebView cookie, then starts the native login screen in a
     * fresh task that replaces this one. Any invite target goes along as the URL extra.
     */
    private void keMasukNative(String lanjut) {
        Klien.hapusSesi();
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        Intent ke = new Intent(this, MasukActivity.class);
        if (lanjut != null) ke.putExtra(EKSTRA_URL, lanjut);
        ke.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(ke);
        finish();
    }

    private LinearLayout bangunLayarPutus() {
        LinearLayout wadah = new LinearLayout(this);
        wadah.setOrientation(LinearLayout.VERTICAL);
        wadah.setGravity(Gravity.CENTER);
        wadah.setBackgroundColor(getColor(R.color.kertas));
        // Converts 24 dp to pixels; at density 2.0 the padding is 48 px.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        wadah.setPadding(pad, pad, pad, pad);

        TextView pesan = new TextView(this);
        pesan.setText("Tidak tersambung ke server Serentak.\nPeriksa koneksi internet Anda.");
        pesan.setTextColor(getColor(R.color.teks));
        pesan.setTextSize(16);
        pesan.setGravity(Gravity.CENTER);

        Button coba = new Button(this);
        coba.setText("Coba lagi");
        // Retry hides the overlay and reloads; if the main frame fails again, onReceivedError
        // shows the overlay again.
        coba.setOnClickListener(v -> {
            putus.setVisibility(View.GONE);
            web.reload();
        });

        wadah.addView(pesan);
        wadah.addView(coba);
        wadah.setVisibility(View.GONE);
        return wadah;
    }

    private final class KlienWeb extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView pandang, WebResourceRequest permintaan) {
            Uri alamat = permintaan.getUrl();
            String host = alamat.getHost() == null ? "" : alamat.getHost();
            String hostServer = Uri.parse(Klien.ASAL).getHost();
            if (host.equals(hostServer)) {
                if (!modeDaftar && halamanMasuk(alamat)) {
                    keMasukNative(tujuanUndangan(alamat));
                    return true;
                }
                return false;
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, alamat));
            } catch (Exception e) {
                Toast.makeText(WebActivity.this, "Tidak ada aplikasi untuk membuka tautan ini.", Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView pandang, String alamat, Bitmap ikon) {
            // A new load hides the disconnect screen; a failed one shows it again in
            // onReceivedError, and onPageFinished, which follows the error too, leaves it.
            putus.setVisibility(View.GONE);
            Uri uri = Uri.parse(alamat);
            if (modeDaftar && uri.getPath() != null && uri.getPath().startsWith("/app")) {
                modeDaftar = false;
            }
            if (!modeDaftar && halamanMasuk(uri)) {
                keMasukNative(tujuanUndangan(uri));
                return;
            }
            super.onPageStarted(pandang, alamat, ikon);
        }

        @Override
        public void onPageFinished(WebView pandang, String alamat) {
            // A new document loses the injected visibility override, so it is installed again with
            // the current background state.
            pandang.evaluateJavascript(SKRIP_LATAR + "window.__setLatar&&window.__setLatar(" + diLatar + ")", null);
            CookieManager.getInstance().flush();
        }

        @Override
        public void onReceivedError(WebView pandang, WebResourceRequest permintaan, WebResourceError galat) {
            // Only main-frame failures show the disconnect screen; failed images or scripts are
            // ignored.
            if (permintaan.isForMainFrame()) putus.setVisibility(View.VISIBLE);
        }
    }

    private final class KlienChrome extends WebChromeClient {
        @Override
        public void onPermissionRequest(PermissionRequest permintaan) {
            runOnUiThread(() -> {
                List<String> izin = new ArrayList<>();
                for (String sumber : permintaan.getResources()) {
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(sumber)
                        && !punya(Manifest.permission.RECORD_AUDIO)) {
                        izin.add(Manifest.permission.RECORD_AUDIO);
                    }
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(sumber)
                        && !punya(Manifest.permission.CAMERA)) {
                        izin.add(Manifest.permission.CAMERA);
                    }
                }
                if (izin.isEmpty()) {
                    permintaan.grant(permintaan.getResources());
                    return;
                }
                if (izinTertunda != null) izinTertunda.deny();
                izinTertunda = permintaan;
                requestPermissions(izin.toArray(new String[0]), IZIN_MEDIA);
            });
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String asal, GeolocationPermissions.Callback berhasil) {
            // Holding either location permission is enough. retain=false means the WebView asks
            // again for each prompt rather than remembering the answer.
            if (punya(Manifest.permission.ACCESS_FINE_LOCATION)
                || punya(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                berhasil.invoke(asal, true, false);
                return;
            }
            lokasiTertunda = berhasil;
            asalLokasi = asal;
            requestPermissions(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            }, IZIN_LOKASI);
        }

        @Override
        public boolean onShowFileChooser(WebView pandang, ValueCallback<Uri[]> berkas,
                                         FileChooserParams opsi) {
            // An earlier callback that was never answered is finished with null first, so the
            // WebView is not left waiting on it.
            if (unggah != null) unggah.onReceiveValue(null);
            unggah = berkas;
            parameterUnggah = opsi;
            // Capture mode needs camera permission; after the request, the IZIN_KAMERA_UNGGAH
            // branch opens the camera or falls back to the file picker.
            if (opsi.isCaptureEnabled()) {
                if (!punya(Manifest.permission.CAMERA)) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, IZIN_KAMERA_UNGGAH);
                    return true;
                }
                bukaKamera(opsi);
                return true;
            }
            bukaPemilih(opsi);
            return true;
        }

        @Override
        public void onShowCustomView(View tampilan, CustomViewCallback selesai) {
            // Only one fullscreen view is supported; a second one is dismissed at once through its
            // own callback.
            if (tampilanPenuh != null) {
                selesai.onCustomViewHidden();
                return;
            }
            tampilanPenuh = tampilan;
            akhiriPenuh = selesai;
            layarPenuh.addView(tampilan, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            layarPenuh.setVisibility(View.VISIBLE);
        }

        @Override
        public void onHideCustomView() {
            akhiriLayarPenuh();
        }
    }

    /**
     * Does nothing when no fullscreen view is shown. Otherwise it removes and hides the view
     * before telling the WebView it is hidden, then drops the callback so it is called only once.
     */
    private void akhiriLayarPenuh() {
        if (tampilanPenuh == null) return;
        layarPenuh.removeView(tampilanPenuh);
        layarPenuh.setVisibility(View.GONE);
        tampilanPenuh = null;
        if (akhiriPenuh != null) akhiriPenuh.onCustomViewHidden();
        akhiriPenuh = null;
    }

    private boolean punya(String izin) {
        return checkSelfPermission(izin) == PackageManager.PERMISSION_GRANTED;
    }

    private String[] jenisDiterima(WebChromeClient.FileChooserParams opsi) {
        Set<String> mime = new LinkedHashSet<>();
        for (String terima : opsi.getAcceptTypes()) {
            for (String bagian : terima.split(",")) {
                String nilai = bagian.trim().toLowerCase();
                if (nilai.isEmpty()) continue;
                if (nilai.contains("/")) {
                    mime.add(nilai);
                    continue;
                }
                String tipe = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(nilai.replace(".", ""));
                if (tipe != null) mime.add(tipe);
            }
        }
        return mime.toArray(new String[0]);
    }

    private void bukaPemilih(WebChromeClient.FileChooserParams opsi) {
        Intent maksud = new Intent(Intent.ACTION_GET_CONTENT);
        maksud.addCategory(Intent.CATEGORY_OPENABLE);
        String[] mime = jenisDiterima(opsi);
        maksud.setType(mime.length == 1 ? mime[0] : "*/*");
        if (mime.length > 1) maksud.putExtra(Intent.EXTRA_MIME_TYPES, mime);
        if (opsi.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            maksud.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        try {
            startActivityForResult(Intent.createChooser(maksud, "Pilih berkas"), KODE_BERKAS);
        } catch (Exception e) {
            // Without a chooser app, the pending callback still receives null, so the page's file
            // input is not left waiting.
            batalUnggah();
            Toast.makeText(this, "Tidak ada aplikasi untuk memilih berkas.", Toast.LENGTH_SHORT).show();
        }
    }

    private void bukaKamera(WebChromeClient.FileChooserParams opsi) {
        boolean video = false;
        for (String mime : jenisDiterima(opsi)) {
            if (mime.startsWith("video/")) video = true;
        }
        for (String mime : jenisDiterima(opsi)) {
            if (mime.startsWith("image/")) video = false;
        }
        try {
            ContentValues nilai = new ContentValues();
            nilai.put(MediaStore.MediaColumns.DISPLAY_NAME, "Serentak_" + System.currentTimeMillis());
            nilai.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : "image/jpeg");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                nilai.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    (video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES)
                        + "/Serentak");
            }
            // The MediaStore entry is made before the camera starts, so the camera app writes into
            // it; on API 29+ it goes under Pictures/Serentak or Movies/Serentak.
            fotoKamera = getContentResolver().insert(video
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, nilai);
            Intent maksud = new Intent(video
                ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
            maksud.putExtra(MediaStore.EXTRA_OUTPUT, fotoKamera);
            maksud.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(maksud, KODE_KAMERA);
        } catch (Exception e) {
            // Any failure, such as a failed insert or no camera app, falls back to the file picker
            // so the callback is still answered.
            bukaPemilih(opsi);
        }
    }

    private void batalUnggah() {
        if (unggah != null) unggah.onReceiveValue(null);
        unggah = null;
    }

    @Override
    protected void onActivityResult(int kode, int lulus, Intent hasil) {
        super.onActivityResult(kode, lulus, hasil);
        if (unggah == null) return;
        if (kode == KODE_KAMERA) {
            if (lulus == RESULT_OK && fotoKamera != null) {
                unggah.onReceiveValue(new Uri[]{fotoKamera});
            } else {
                // A cancelled or failed capture deletes the empty MediaStore entry made in
                // bukaKamera.
                if (fotoKamera != null) getContentResolver().delete(fotoKamera, null, null);
                unggah.onReceiveValue(null);
            }
            fotoKamera = null;
            unggah = null;
            return;
        }
        if (kode != KODE_BERKAS) return;

        Uri[] daftar = null;
        if (lulus == RESULT_OK && hasil != null) {
            // A multi-item ClipData wins over getData. A cancelled or empty result passes null,
            // which the WebView reads as no selection.
            ClipData data = hasil.getClipData();
            if (data != null && data.getItemCount() > 0) {
                daftar = new Uri[data.getItemCount()];
                for (int i = 0; i < data.getItemCount(); i++) daftar[i] = data.getItemAt(i).getUri();
            } else if (hasil.getData() != null) {
                daftar = new Uri[]{hasil.getData()};
            }
        }
        unggah.onReceiveValue(daftar);
        unggah = null;
    }

    @Override
    public void onRequestPermissionsResult(int kode, String[] izin, int[] hasil) {
        super.onRequestPermissionsResult(kode, izin, hasil);
        // Grants the subset of the waiting resources now allowed: audio if the microphone
        // permission is held, video if the camera permission is held, and any other resource type
        // unchanged. For example, with audio and video requested and only the microphone allowed,
        // only audio is granted. An empty subset denies the request.
        if (kode == IZIN_MEDIA && izinTertunda != null) {
            List<String> lulus = new ArrayList<>();
            for (String sumber : izinTertunda.getResources()) {
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(sumber)
                    && punya(Manifest.permission.RECORD_AUDIO)) lulus.add(sumber);
                else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(sumber)
                    && punya(Manifest.permission.CAMERA)) lulus.add(sumber);
                else if (!PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(sumber)
                    && !PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(sumber)) lulus.add(sumber);
            }
            if (lulus.isEmpty()) izinTertunda.deny();
            else izinTertunda.grant(lulus.toArray(new String[0]));
            izinTertunda = null;
        } else if (kode == IZIN_LOKASI && lokasiTertunda != null) {
            boolean ok = punya(Manifest.permission.ACCESS_FINE_LOCATION)
                || punya(Manifest.permission.ACCESS_COARSE_LOCATION);
            // Reports the permission state as it is now, not as it was when asked, and does not
            // remember it.
            lokasiTertunda.invoke(asalLokasi, ok, false);
            lokasiTertunda = null;
        } else if (kode == IZIN_KAMERA_UNGGAH && parameterUnggah != null) {
            if (punya(Manifest.permission.CAMERA)) bukaKamera(parameterUnggah);
            else bukaPemilih(parameterUnggah);
        } else if (kode == IZIN_NOTIFIKASI) {
            // Reads the first result only, since each request under this code asks for the single
            // notification permission. The page gets a granted or denied event, and the battery
            // step runs only after a grant.
            boolean ok = hasil.length > 0 && hasil[0] == PackageManager.PERMISSION_GRANTED;
            web.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('serentak-izin-notifikasi',{detail:'"
                    + (ok ? "granted" : "denied") + "'}))", null);
            if (ok) mintaBebasBateraiSekali();
        }
    }

    private void unduh(String url, String cd, String mime) {
        try {
            String nama = URLUtil.guessFileName(url, cd, mime);
            DownloadManager.Request permintaan = new DownloadManager.Request(Uri.parse(url));
            // Copies the WebView's cookie and user agent so DownloadManager fetches with the same
            // session as the page.
            permintaan.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
            permintaan.addRequestHeader("User-Agent", web.getSettings().getUserAgentString());
            permintaan.setMimeType(mime);
            permintaan.setTitle(nama);
            permintaan.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            permintaan.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Serentak/" + nama);
            getSystemService(DownloadManager.class).enqueue(permintaan);
            Toast.makeText(this, "Mengunduh " + nama, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Berkas gagal diunduh.", Toast.LENGTH_SHORT).show();
        }
    }

    private void siapkanKanal() {
        Pemberitahu.siapkanKanal(this);
    }

    private void ambilTokenPush() {
        try {
            FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(t -> {
                    if (t != null && !t.isEmpty()) {
                        // The comparison happens before the new token is stored; the page is told
                        // only when the token changed.
                        boolean samaSebelumnya = t.equals(Pemberitahu.token(this));
                        Pemberitahu.simpanToken(this, t);
                        if (!samaSebelumnya) kabarkanToken(t);
                    }
                });
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts the one-time prompt chain: notification permission on API 33+, then battery
     * exemption, then the fullscreen-intent prompt. When notifications are already allowed or the
     * API level is lower, it goes straight to the battery step.
     */
    private void mintaIzinAwal() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && !punya(Manifest.permission.POST_NOTIFICATIONS)) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, IZIN_NOTIFIKASI);
        } else {
            mintaBebasBateraiSekali();
        }
    }

    private boolean bebasBaterai() {
        PowerManager pwr = getSystemService(PowerManager.class);
        // A missing PowerManager counts as already exempt, so no request is made.
        return pwr == null || pwr.isIgnoringBatteryOptimizations(getPackageName());
    }

    private void mintaBebasBateraiSekali() {
        SharedPreferences prefs = getSharedPreferences("serentak-push", MODE_PRIVATE);
        // Asks at most once per install, through a flag in app preferences that is set before the
        // settings screen opens. lanjutLayarPenuh defers the fullscreen prompt until onResume.
        if (!SALURAN_PLAY && !bebasBaterai()
            && !prefs.getBoolean("baterai-diminta", false)) {
            prefs.edit().putBoolean("baterai-diminta", true).apply();
            lanjutLayarPenuh = true;
            bukaPengaturanBaterai();
            return;
        }
        mintaLayarPenuhSekali();
    }

    private boolean bolehLayarPenuh() {
        // Before API 34 no separate grant is needed, so the fullscreen check passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        NotificationManager nm = getSystemService(NotificationManager.class);
        return nm == null || nm.canUseFullScreenIntent();
    }

    private void mintaLayarPenuhSekali() {
        SharedPreferences prefs = getSharedPreferences("serentak-push", MODE_PRIVATE);
        // Shown at most once per install, and never when the permission is already granted or the
        // activity is finishing.
        if (bolehLayarPenuh() || prefs.getBoolean("layar-penuh-diminta", false)
            || isFinishing()) return;
        prefs.edit().putBoolean("layar-penuh-diminta", true).apply();
        new AlertDialog.Builder(this)
            .setTitle("Panggilan masuk layar penuh")
            .setMessage("Agar panggilan Serentak berdering dan tampil penuh di layar kunci"
                + " seperti WhatsApp, izinkan \"Notifikasi layar penuh\" untuk Serentak.")
            .setPositiveButton("Izinkan", (d, i) -> bukaPengaturanLayarPenuh())
            .setNegativeButton("Nanti", null)
            .show();
    }

    private void bukaPengaturanLayarPenuh() {
        // Before API 34 there is no dedicated settings screen, so the app details page opens
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            bukaPengaturanAplikasi();
            return;
        }
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            bukaPengaturanAplikasi();
        }
    }

    private void bukaPengaturanBaterai() {
        try {
            // Either the general battery optimization list or a direct exemption request for this
            // package; if neither can open, the app details page opens.
            startActivity(SALURAN_PLAY
                ? new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                : new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            bukaPengaturanAplikasi();
        }
    }

    private void bukaPengaturanAplikasi() {
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
        } catch (Exception ignored) {
        }
    }

    /**
     * Static so push code can pass a new token without holding the activity. Characters outside
     * [A-Za-z0-9_:.-] are removed before the token goes into a JavaScript string literal, and
     * nothing happens without a live instance.
     */
    static void kabarkanToken(String token) {
        WebActivity aktifSekarang = aktif.get();
        if (aktifSekarang == null) return;
        String bersih = token.replaceAll("[^A-Za-z0-9_:.-]", "");
        aktifSekarang.runOnUiThread(() -> {
            if (aktifSekarang.web != null) {
                aktifSekarang.web.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('serentak-token-push',{detail:'"
                        + bersih + "'}))", null);
            }
        });
    }

    private String versi() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            // The fallback keeps the user agent and bridge version from ever being null.
            return "2";
        }
    }

    /**
     * Exposed to page scripts as window.SerentakAndroid. Its methods run on a WebView background
     * thread, so anything touching views, windows or activity launches is posted with
     * runOnUiThread.
     */
    private final class Jembatan {
        @JavascriptInterface
        public void beriTahu(String judul, String isi, String tujuan) {
            // Notifications are shown only while the activity is in the background; in the
            // foreground the call does nothing.
            if (!diLatar) return;
            Pemberitahu.tampil(WebActivity.this, judul, isi, tujuan);
        }

        @JavascriptInterface
        public String tokenPush() {
            return Pemberitahu.token(WebActivity.this);
        }

        /** Ringkasan status notifikasi perangkat dalam bentuk JSON. */
        @JavascriptInterface
        public String infoNotifikasi() {
            NotificationManager nm = getSystemService(NotificationManager.class);
            // A missing NotificationManager counts as enabled. The token is reported only as
            // present or absent, and a JSON failure returns "{}".
            boolean nyala = nm == null || nm.areNotificationsEnabled();
            try {
                return new JSONObject()
                    .put("izin", Pemberitahu.bolehTampil(WebActivity.this))
                    .put("nyala", nyala)
                    .put("bebasBaterai", bebasBaterai())
                    .put("layarPenuh", bolehLayarPenuh())
                    .put("token", !Pemberitahu.token(WebActivity.this).isEmpty())
                    .put("merek", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER)
                    .put("android", Build.VERSION.RELEASE)
                    .toString();
            } catch (JSONException e) {
                return "{}";
            }
        }

        @JavascriptInterface
        public void bukaPengaturanBaterai() {
            runOnUiThread(WebActivity.this::bukaPengaturanBaterai);
        }

        @JavascriptInterface
        public void bukaPengaturanNotifikasi() {
            runOnUiThread(() -> {
                try {
                    startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
                } catch (Exception e) {
                    bukaPengaturanAplikasi();
                }
            });
        }

        @JavascriptInterface
        public String izinNotifikasi() {
            // Below API 33 no runtime permission exists, so it reports granted. When the
            // permission is not held it reports "default" instead of "denied", so the page cannot
            // tell an undecided user from a refusal.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return "granted";
            return checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED ? "granted" : "default";
        }

        @JavascriptInterface
        public void mintaIzinNotifikasi() {
            // The answer reaches the page later as the serentak-izin-notifikasi event from
            // onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
            runOnUiThread(() -> requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, IZIN_NOTIFIKASI));
        }

        @JavascriptInterface
        public void bukaBerkas(String jalur, String nama, String mime) {
            // Only server paths under /api/berkas/ are opened in the file viewer; anything else is
            // ignored silently.
            if (jalur == null || !jalur.startsWith("/api/berkas/")) return;
            runOnUiThread(() -> startActivity(new Intent(WebActivity.this, BerkasActivity.class)
                .putExtra(BerkasActivity.EKSTRA_JALUR, jalur)
                .putExtra(BerkasActivity.EKSTRA_NAMA, nama)
                .putExtra(BerkasActivity.EKSTRA_MIME, mime)));
        }

        @JavascriptInterface
        public void bukaPengaturanLayarPenuh() {
            runOnUiThread(WebActivity.this::bukaPengaturanLayarPenuh);
        }

        @JavascriptInterface
        public boolean panggilanMasuk(String idMentah, String nama, boolean video) {
            // An empty or null ID returns false and shows nothing; otherwise the ID is stripped to
            // [A-Za-z0-9_-] before use.
            if (idMentah == null || idMentah.isEmpty()) return false;
            String id = idMentah.replaceAll("[^A-Za-z0-9_-]", "");
            runOnUiThread(() -> Pemberitahu.tampilPanggilan(WebActivity.this, id, nama, null, video));
            return true;
        }

        @JavascriptInterface
        public void panggilanMasukSelesai(String idMentah) {
            if (idMentah == null || idMentah.isEmpty()) return;
            String id = idMentah.replaceAll("[^A-Za-z0-9_-]", "");
            runOnUiThread(() -> Pemberitahu.hentikanPanggilan(WebActivity.this, id));
        }

        @JavascriptInterface
        public void panggilanMulai(String nama, boolean video) {
            runOnUiThread(() -> mulaiPanggilan(nama, video));
        }

        @JavascriptInterface
        public void panggilanSelesai() {
            runOnUiThread(WebActivity.this::selesaiPanggilan);
        }

        @JavascriptInterface
        public void pengeras(boolean nyala) {
            runOnUiThread(() -> {
                if (dalamPanggilan) aturPengeras(nyala);
            });
        }

        @JavascriptInterface
        public String versi() {
            return WebActivity.this.versi();
        }

        /** Blokir tangkapan layar/rekaman layar. */
        @JavascriptInterface
        public void layarAman(boolean aman) {
            runOnUiThread(() -> {
                if (aman) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            });
        }
    }
}
