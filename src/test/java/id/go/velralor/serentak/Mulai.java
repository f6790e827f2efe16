package id.go.velralor.serentak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the stub server, then the manifest's launcher activity as Android would
 * start it, in Robolectric. -Dmasuk=NIP:SANDI signs in through the login form first; -Dlayar=
 * DaftarActivity then starts the second launcher entry; -Dizin=RECORD_AUDIO,... are permissions
 * the user has allowed. -Dlangkah=STEP;STEP;... then runs, in order: "ketuk ID" (or ID#N, the Nth
 * row of a list, or a button's text) taps a view; "js METHOD,ARG,..." calls window.SerentakAndroid
 * as the page does; "push KEY=VALUE&..." hands an FCM data message to PushLayanan as the library
 * does. Each screen
 * that opens is followed. Prints each screen's visible texts, the services and notifications that
 * start, and saves the last screen as target/layar.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Mulai {
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity layar;
    private org.robolectric.android.controller.ActivityController<? extends Activity> kendali;

    @Test
    public void mulai() throws Exception {
        Peladen.siap();
        System.out.println("Server: " + Klien.ASAL);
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
        if (kendali != null && !layar.isFinishing()) kendali.pause().stop();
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
        Intent layanan = shadowOf(app).getNextStartedService();
        if (layanan != null) {
            System.out.println("-- layanan " + layanan.getComponent().getShortClassName());
            android.app.Service jalan = Robolectric.buildService(Class.forName(layanan.getComponent().getClassName())
                    .asSubclass(android.app.Service.class), layanan).create().startCommand(0, 1).get();
            System.out.println(shadowOf(jalan).isStoppedBySelf() ? "   berhenti sendiri"
                    : "   latar depan: " + shadowOf(jalan).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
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
            cetak(layar.getWindow().getDecorView());
        }
        cetakPemberitahuan();
    }

    /** Taps a view by its id (ID#N: the Nth row of that list) or by its text or description. */
    private void ketuk(String nama) throws Exception {
        String[] bagian = nama.split("#");
        int id = app.getResources().getIdentifier(bagian[0], "id", app.getPackageName());
        View v = id != 0 ? layar.findViewById(id) : null;
        if (v == null) {
            java.util.ArrayList<View> cocok = new java.util.ArrayList<>();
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
        Object hasil = Peladen.jembatan(web, panggilan[0], java.util.Arrays.copyOfRange(panggilan, 1, panggilan.length, Object[].class));
        System.out.println("-- SerentakAndroid." + panggilan[0] + " → " + hasil);
        lanjut();
    }

    private void push(String data) throws Exception {
        Intent pesan = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (String pasangan : data.split("&")) {
            pesan.putExtra(pasangan.substring(0, pasangan.indexOf('=')), pasangan.substring(pasangan.indexOf('=') + 1));
        }
        System.out.println("-- push " + data);
        Robolectric.buildService(PushLayanan.class).create().get().handleIntent(pesan);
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
            System.out.println(t.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod
                    ? "•".repeat(t.length()) : t.getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) cetak(((ViewGroup) v).getChildAt(i));
        }
    }
}
