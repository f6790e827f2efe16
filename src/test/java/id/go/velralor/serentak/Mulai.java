package id.go.velralor.serentak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URLConnection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (README): the stub server, then the manifest's launcher activity as Android would
 * start it, in Robolectric. -Dmasuk=NIP:SANDI signs in through the login form first; -Dlayar=
 * DaftarActivity then starts the second launcher entry; -Dizin=RECORD_AUDIO,... are permissions
 * the user has allowed. -Dlangkah=STEP;STEP;... then runs, in order: "ketuk ID" (or ID#N, the Nth
 * row of a list, or a button's text) taps a view; "js METHOD,ARG,..." calls window.SerentakAndroid
 * as the page does; "push KEY=VALUE&..." hands an FCM data message to PushLayanan as the library
 * does, "token TEXT" a new push token; "tulis ID=TEXT" types into a field; "pilih PATH" answers the
 * screen's last request for a result with that file, as the system picker does. An ID may be
 * written PARENT/ID (komposer/isi), looked up under that parent. Each screen that opens is
 * followed, and the one beneath comes back when it closes. Prints each screen's visible texts, the
 * server's log, toasts, the services and notifications that start or stop, and saves the last
 * screen as target/layar.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Mulai {
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity layar;
    private ActivityController<? extends Activity> kendali;
    /** The screens underneath, to come back when the top one closes. */
    private final ArrayDeque<ActivityController<? extends Activity>> tumpukan = new ArrayDeque<>();
    /** The services that run, by class name, so that a stopService ends them as Android does. */
    private final Map<String, ServiceController<?>> layanan = new HashMap<>();
    private int dibaca;

    @Test
    public void mulai() throws Exception {
        Peladen.siap();
        System.out.println("Server: " + Klien.ASAL);
        dibaca = Peladen.log().length();
        for (String izin : System.getProperty("izin", "").split(",")) {
            if (!izin.isEmpty()) shadowOf(app).grantPermissions("android.permission." + izin);
        }
        String paket = app.getPackageName();
        Intent peluncur = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String masuk = System.getProperty("masuk", "");
        if (masuk.contains(":")) {
            buka(peluncur.setClassName(paket, paket + ".MasukActivity"));
            ((TextView) layar.findViewById(R.id.nip)).setText(masuk.substring(0, masuk.indexOf(':')));
            ((TextView) layar.findViewById(R.id.sandi)).setText(masuk.substring(masuk.indexOf(':') + 1));
            layar.findViewById(R.id.masuk).performClick();
            lanjut();
        }
        if (!masuk.contains(":") || System.getProperty("layar") != null) {
            buka(peluncur.setClassName(paket, paket + "." + System.getProperty("layar", "MasukActivity")));
            if (layar.isFinishing()) lanjut();
        }
        for (String langkah : System.getProperty("langkah", "").split(";")) {
            String isi = langkah.substring(langkah.indexOf(' ') + 1);
            if (langkah.startsWith("ketuk ")) ketuk(isi);
            else if (langkah.startsWith("js ")) jembatan(isi.split(","));
            else if (langkah.startsWith("push ")) push(isi);
            else if (langkah.startsWith("token ")) kePush(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", isi), langkah);
            else if (langkah.startsWith("tulis ")) tulis(isi);
            else if (langkah.startsWith("pilih ")) pilih(isi);
        }
        View akar = layar.getWindow().getDecorView();
        Bitmap gambar = Bitmap.createBitmap(Math.max(1, akar.getWidth()), Math.max(1, akar.getHeight()),
                Bitmap.Config.ARGB_8888);
        akar.draw(new Canvas(gambar));
        try (FileOutputStream keluar = new FileOutputStream("target/layar.png")) {
            gambar.compress(Bitmap.CompressFormat.PNG, 100, keluar);
        }
        System.out.println("Gambar layar: target/layar.png");
    }

    private void buka(Intent maksud) throws Exception {
        // the screen underneath goes to the background, as on a device
        if (kendali != null && !layar.isFinishing()) tumpukan.push(kendali.pause().stop());
        kendali = Robolectric.buildActivity(Class.forName(maksud.getComponent().getClassName())
                .asSubclass(Activity.class), maksud).setup();
        layar = kendali.get();
        tenang();
        System.out.println("== " + layar.getClass().getSimpleName());
        cetak(layar.getWindow().getDecorView());
    }

    /** Lets background loads finish and the main thread run, as a second of use does. */
    private static void tenang() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Follows on to a screen or service that the last action started. */
    private void lanjut() throws Exception {
        tenang();
        String log = Peladen.log();
        for (String baris : log.substring(dibaca).split("\n")) {
            if (!baris.isEmpty()) System.out.println("[server] " + baris);
        }
        dibaca = log.length();
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        for (Intent henti; (henti = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<?> jalan = layanan.remove(henti.getComponent().getClassName());
            if (jalan != null) jalan.destroy();
            System.out.println("-- layanan " + henti.getComponent().getShortClassName() + " dihentikan");
        }
        Intent mulai = shadowOf(app).getNextStartedService();
        if (mulai != null) {
            System.out.println("-- layanan " + mulai.getComponent().getShortClassName());
            String kelas = mulai.getComponent().getClassName();
            ServiceController<?> kendaliLayanan = layanan.get(kelas);
            if (kendaliLayanan == null) {
                kendaliLayanan = Robolectric.buildService(Class.forName(kelas)
                        .asSubclass(Service.class), mulai).create();
                layanan.put(kelas, kendaliLayanan);
            }
            Service jalan = kendaliLayanan.withIntent(mulai).startCommand(0, 1).get();
            if (shadowOf(jalan).isStoppedBySelf()) {
                layanan.remove(kelas).destroy();
                System.out.println("   berhenti sendiri");
            } else {
                System.out.println("   latar depan: " + shadowOf(jalan).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        Intent layarBaru = null;
        for (Intent berikut; (berikut = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (berikut.getComponent() != null && berikut.getComponent().getPackageName().equals(app.getPackageName())) {
                layarBaru = berikut;
            } else {
                System.out.println("-- di luar aplikasi: " + berikut);
            }
        }
        if (layarBaru != null) {
            buka(layarBaru);
        } else {
            System.out.println("== " + layar.getClass().getSimpleName() + (layar.isFinishing() ? " (ditutup)" : ""));
            if (layar.isFinishing() && !tumpukan.isEmpty()) {
                kendali.pause().stop().destroy();
                kendali = tumpukan.pop().restart().resume();
                layar = kendali.get();
                tenang();
                System.out.println("== " + layar.getClass().getSimpleName());
            }
            cetak(layar.getWindow().getDecorView());
        }
        cetakPemberitahuan();
    }

    /** The view at ID, or PARENT/ID: that id under its parent, as list rows reuse ids. */
    private View lihat(String jalur) {
        View v = layar.getWindow().getDecorView();
        for (String nama : jalur.split("/")) {
            int id = app.getResources().getIdentifier(nama, "id", app.getPackageName());
            v = id != 0 && v != null ? v.findViewById(id) : null;
        }
        return v;
    }

    /** Taps a view by its id (ID#N: the Nth row of that list) or by its text or description. */
    private void ketuk(String nama) throws Exception {
        String[] bagian = nama.split("#");
        View v = lihat(bagian[0]);
        if (v == null) {
            ArrayList<View> cocok = new ArrayList<>();
            layar.getWindow().getDecorView().findViewsWithText(cocok, nama,
                    View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            v = cocok.get(0);
        } else if (bagian.length > 1) {
            v = ((ViewGroup) v).getChildAt(Integer.parseInt(bagian[1]));
        }
        System.out.println("-- ketuk " + nama);
        v.performClick();
        lanjut();
    }

    private void jembatan(String[] panggilan) throws Exception {
        WebView web = Peladen.cari(layar.getWindow().getDecorView(), WebView.class);
        Object hasil = Peladen.jembatan(web, panggilan[0], Arrays.copyOfRange(panggilan, 1, panggilan.length, Object[].class));
        System.out.println("-- SerentakAndroid." + panggilan[0] + " → " + hasil);
        lanjut();
    }

    private void tulis(String isian) throws Exception {
        ((TextView) lihat(isian.substring(0, isian.indexOf('=')))).setText(isian.substring(isian.indexOf('=') + 1));
        System.out.println("-- tulis " + isian);
        lanjut();
    }

    /** Answers the last request for a result with the file, through a provider as a picker's. */
    private void pilih(String jalur) throws Exception {
        // Robolectric hands the newest request first
        Intent minta = shadowOf(layar).getNextStartedActivityForResult().intent;
        Robolectric.buildContentProvider(Pemilih.class).create(Pemilih.OTORITAS);
        Uri berkas = new Uri.Builder().scheme("content").authority(Pemilih.OTORITAS).path(new File(jalur).getAbsolutePath()).build();
        System.out.println("-- pilih " + berkas);
        shadowOf(layar).receiveResult(minta, Activity.RESULT_OK, new Intent().setData(berkas));
        lanjut();
    }

    /** The files that "pilih" hands over, with their names and sizes, as a document provider does. */
    public static class Pemilih extends ContentProvider {
        static final String OTORITAS = "id.go.velralor.serentak.mulai";

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] kolom, String pilih, String[] nilai, String urut) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{uri.getLastPathSegment(), new File(uri.getPath()).length()});
            return c;
        }
        @Override public String getType(Uri uri) { return URLConnection.guessContentTypeFromName(uri.getPath()); }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Uri insert(Uri uri, ContentValues nilai) { return null; }
        @Override public int update(Uri uri, ContentValues nilai, String pilih, String[] argumen) { return 0; }
        @Override public int delete(Uri uri, String pilih, String[] argumen) { return 0; }
    }

    private void push(String data) throws Exception {
        Intent pesan = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (String pasangan : data.split("&")) {
            pesan.putExtra(pasangan.substring(0, pasangan.indexOf('=')), pasangan.substring(pasangan.indexOf('=') + 1));
        }
        kePush(pesan, "push " + data);
    }

    /** Hands an intent to PushLayanan as the Firebase library does with a message or a new token. */
    private void kePush(Intent maksud, String langkah) throws Exception {
        System.out.println("-- " + langkah);
        Robolectric.buildService(PushLayanan.class).create().get().handleIntent(maksud);
        lanjut();
    }

    private void cetakPemberitahuan() {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("[pemberitahuan " + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " · " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    private static void cetak(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof WebView) System.out.println("[web] " + shadowOf((WebView) v).getLastLoadedUrl());
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            TextView t = (TextView) v;
            // a password field shows dots, as on the screen
            System.out.println(t.getTransformationMethod() instanceof PasswordTransformationMethod
                    ? "•".repeat(t.length()) : t.getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) cetak(((ViewGroup) v).getChildAt(i));
        }
    }
}
