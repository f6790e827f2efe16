package id.go.velralor.serentak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
 * start it, in Robolectric (-Dlayar=DaftarActivity for the second launcher entry). Prints the screen's visible texts and saves it as target/layar.png.
 * -Dmasuk=NIP:SANDI signs in through the form and follows on to the next screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Mulai {
    @Test
    public void mulai() throws Exception {
        Peladen.siap();
        System.out.println("Server: " + Klien.ASAL);
        // The manifest has two launcher entries: the app (MasukActivity) and "Obrolan" (DaftarActivity).
        String paket = RuntimeEnvironment.getApplication().getPackageName();
        Intent awal = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(paket, paket + "." + System.getProperty("layar", "MasukActivity"));
        Activity layar = Robolectric.buildActivity(Activity.class.getClassLoader()
                .loadClass(awal.getComponent().getClassName()).asSubclass(Activity.class), awal).setup().get();
        String masuk = System.getProperty("masuk", "");
        if (masuk.contains(":") && layar instanceof MasukActivity) {
            tampilkan(layar);
            ((TextView) layar.findViewById(R.id.nip)).setText(masuk.substring(0, masuk.indexOf(':')));
            ((TextView) layar.findViewById(R.id.sandi)).setText(masuk.substring(masuk.indexOf(':') + 1));
            layar.findViewById(R.id.masuk).performClick();
            Activity dari = layar;
            Peladen.tunggu(() -> dari.isFinishing() || layar_galat(dari));
            Intent lanjut = shadowOf(dari).getNextStartedActivity();
            if (lanjut != null) {
                layar = Robolectric.buildActivity(Activity.class.getClassLoader()
                        .loadClass(lanjut.getComponent().getClassName()).asSubclass(Activity.class), lanjut)
                        .setup().get();
            }
        }
        tampilkan(layar);
        View akar = layar.getWindow().getDecorView();
        Bitmap gambar = Bitmap.createBitmap(Math.max(1, akar.getWidth()), Math.max(1, akar.getHeight()),
                Bitmap.Config.ARGB_8888);
        akar.draw(new Canvas(gambar));
        try (FileOutputStream keluar = new FileOutputStream("target/layar.png")) {
            gambar.compress(Bitmap.CompressFormat.PNG, 100, keluar);
        }
        System.out.println("Gambar layar: target/layar.png");
    }

    private static boolean layar_galat(Activity a) {
        return a.findViewById(R.id.galat).getVisibility() == View.VISIBLE;
    }

    private static void tampilkan(Activity layar) {
        System.out.println("== " + layar.getClass().getSimpleName());
        cetak(layar.getWindow().getDecorView());
    }

    private static void cetak(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof WebView) System.out.println("[web] " + shadowOf((WebView) v).getLastLoadedUrl());
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) cetak(((ViewGroup) v).getChildAt(i));
        }
    }
}
