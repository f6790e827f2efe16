/*
 * Shows a full-screen incoming-call screen that can appear over the lock screen, rings and
 * vibrates, and offers Reject and Answer. Callers outside the activity use the static buka,
 * sedangTampil and tutup methods. These coordinate through the weak reference tampil, which points
 * at the instance that isi last filled. isi sets the call data, restarts the 45-second timeout and
 * starts ringing. Every exit path goes through selesaikan, which cancels the timeout, stops the
 * ringing and clears tampil: answer, reject, the Back button, the timeout, tutup and onDestroy.
 * Answering opens WebActivity, and rejecting broadcasts to TolakPanggilan.
 */
package id.go.velralor.serentak;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Layar penuh ala telepon bawaan untuk panggilan Serentak masuk.
 *
 * Layar ini menyala di atas layar kunci, membunyikan nada dering dan getaran dengan pola sendiri,
 * dan menampilkan dua tombol besar (Tolak / Jawab). "Jawab" membuka {@code WebActivity} dengan
 * ekstra `jawab`; "Tolak" mengirim broadcast ke {@link TolakPanggilan}.
 */
public class PanggilanMasukActivity extends Activity {

    /**
     * Extra keys shared by maksud, isi and onNewIntent; the call ID is what identifies a screen.
     */
    static final String EKSTRA_ID = "id";
    static final String EKSTRA_JUDUL = "judul";
    static final String EKSTRA_VIDEO = "video";

    // Lama dering sebelum layar menutup sendiri.
    private static final long DERING_MS = 45000;

    // Referensi lemah ke layar yang sedang tampil, agar tutup(idPanggilan) bisa menutupnya
    // saat pemanggil membatalkan ketika dering masih berbunyi.
    private static WeakReference<PanggilanMasukActivity> tampil = new WeakReference<>(null);

    /**
     * Bound to the main looper, so the timeout runnable always runs on the UI thread.
     */
    private final Handler jam = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance is kept so removeCallbacks can cancel exactly the pending
     * timeout.
     */
    private final Runnable habis = this::tutupSendiri;

    /**
     * pemutar and getar are non-null only while this screen is ringing; mulaiDering uses them as a
     * guard against starting twice.
     */
    private MediaPlayer pemutar;
    private Vibrator getar;
    private ValueAnimator denyut;
    /**
     * Set by tombol for the Answer button; isi changes its icon between video and phone, so the
     * views must exist before isi runs.
     */
    private ImageView ikonJawab;

    private TextView nama;
    private TextView keterangan;
    private TextView inisial;

    /**
     * Compared by sedangTampil, tutup and onNewIntent to decide whether a request concerns this
     * screen's call.
     */
    private String idPanggilan;
    private boolean video;

    static Intent maksud(Context context, String idPanggilan, String judulPenelepon, boolean video) {
        return new Intent(context, PanggilanMasukActivity.class)
            .putExtra(EKSTRA_ID, idPanggilan)
            .putExtra(EKSTRA_JUDUL, judulPenelepon)
            .putExtra(EKSTRA_VIDEO, video)
            // NEW_TASK wajib bila dipanggil di luar Activity.
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    }

    /** Buka layar panggilan masuk bila {@code idPanggilan} ini belum ditampilkan — idempoten,
     *  sehingga aman dipanggil dari beberapa jalur sekaligus. */
    static void buka(Context context, String idPanggilan, String judulPenelepon, boolean video) {
        if (sedangTampil(idPanggilan)) return;
        context.startActivity(maksud(context, idPanggilan, judulPenelepon, video));
    }

    static boolean sedangTampil(String idPanggilan) {
        // Example: while an unfinished screen shows call "a", sedangTampil("a") is true, but
        // sedangTampil("b") and sedangTampil(null) are false.
        PanggilanMasukActivity layar = tampil.get();
        return layar != null && !layar.isFinishing()
            && idPanggilan != null && idPanggilan.equals(layar.idPanggilan);
    }

    /** Tutup layar berikut deringnya — dipakai saat pemanggil membatalkan. */
    static void tutup(String idPanggilan) {
        PanggilanMasukActivity layar = tampil.get();
        // The ID check keeps a late cancel for an older call from closing a screen that now shows
        // a newer one. runOnUiThread allows tutup to be called from any thread.
        if (layar != null && idPanggilan != null && idPanggilan.equals(layar.idPanggilan)) {
            layar.runOnUiThread(layar::tutupSendiri);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // API 27+ has activity-level lock-screen methods; older versions need the equivalent
        // window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Tombol volume saat dering mengatur volume dering, bukan volume media.
        setVolumeControlStream(AudioManager.STREAM_RING);
        // bangunLayar must run before isi, because isi writes into the views it creates.
        setContentView(bangunLayar());
        isi(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intent untuk panggilan yang sama diabaikan; panggilan lain menggantikan isi layar.
        String id = intent.getStringExtra(EKSTRA_ID);
        // A new call ID refills the screen and restarts the timeout. Ringing already running
        // continues, because mulaiDering returns early.
        if (id != null && !id.equals(idPanggilan)) {
            setIntent(intent);
            isi(intent);
        }
    }

    private void isi(Intent intent) {
        idPanggilan = intent.getStringExtra(EKSTRA_ID);
        // Without a call ID the screen closes before it registers in tampil, so sedangTampil never
        // reports it.
        if (idPanggilan == null || idPanggilan.isEmpty()) { finish(); return; }
        tampil = new WeakReference<>(this);

        String judul = intent.getStringExtra(EKSTRA_JUDUL);
        if (judul == null || judul.trim().isEmpty()) judul = "Seseorang";
        video = intent.getBooleanExtra(EKSTRA_VIDEO, false);

        nama.setText(judul);
        // Inisial dibentuk hanya dari namanya sendiri (bagian sebelum " · ").
        String namaSaja = judul.split(" · ")[0];
        inisial.setText(Tampil.inisial(namaSaja, null));
        keterangan.setText(video ? "Panggilan video Serentak masuk…" : "Panggilan suara Serentak masuk…");
        ikonJawab.setImageResource(video ? R.drawable.ic_video : R.drawable.ic_telepon);

        // Batas waktu dering dimulai ulang setiap kali layar diisi.
        jam.removeCallbacks(habis);
        jam.postDelayed(habis, DERING_MS);
        mulaiDering();
    }

    /**
     * Example: at density 2.75, dp(24) = round(66.0) = 66 pixels.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private View bangunLayar() {
        FrameLayout akar = new FrameLayout(this);
        // A three-colour vertical gradient fills the whole screen; the text stack is pinned to the
        // top and the button row to the bottom.
        akar.setBackground(new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { getColor(R.color.hutan_muda), getColor(R.color.hutan), getColor(R.color.lubuk) }));

        // Tumpukan teks di tengah atas: merek, nama, keterangan, inisial besar.
        LinearLayout tumpukan = new LinearLayout(this);
        tumpukan.setOrientation(LinearLayout.VERTICAL);
        tumpukan.setGravity(Gravity.CENTER_HORIZONTAL);
        tumpukan.setPadding(dp(24), dp(72), dp(24), 0);

        TextView merek = new TextView(this);
        merek.setText("SERENTAK");
        merek.setLetterSpacing(0.25f);
        merek.setTextSize(12);
        merek.setTextColor(getColor(R.color.emas_terang));
        merek.setTypeface(Typeface.DEFAULT_BOLD);
        merek.setGravity(Gravity.CENTER);
        tumpukan.addView(merek);

        nama = new TextView(this);
        nama.setTextColor(Color.WHITE);
        nama.setTextSize(28);
        nama.setGravity(Gravity.CENTER);
        nama.setMaxLines(2);
        nama.setPadding(0, dp(16), 0, dp(6));
        tumpukan.addView(nama);

        keterangan = new TextView(this);
        keterangan.setTextColor(0xCCFFFFFF);
        keterangan.setTextSize(15);
        keterangan.setGravity(Gravity.CENTER);
        tumpukan.addView(keterangan);

        inisial = new TextView(this);
        inisial.setTextColor(getColor(R.color.emas_terang));
        inisial.setTextSize(44);
        inisial.setTypeface(Typeface.DEFAULT_BOLD);
        inisial.setGravity(Gravity.CENTER);
        GradientDrawable lingkar = new GradientDrawable();
        lingkar.setShape(GradientDrawable.OVAL);
        lingkar.setColor(0x33FFFFFF);
        lingkar.setStroke(dp(2), getColor(R.color.emas));
        inisial.setBackground(lingkar);
        // The fixed square size keeps the oval background a circle.
        LinearLayout.LayoutParams paramInisial = new LinearLayout.LayoutParams(dp(132), dp(132));
        paramInisial.topMargin = dp(48);
        tumpukan.addView(inisial, paramInisial);

        akar.addView(tumpukan, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // Tombol Tolak / Jawab di bawah, masing-masing bobot sama agar benar-benar simetris.
        LinearLayout barisTombol = new LinearLayout(this);
        barisTombol.setOrientation(LinearLayout.HORIZONTAL);
        barisTombol.setGravity(Gravity.CENTER);
        barisTombol.setPadding(dp(24), 0, dp(24), dp(72));

        // Zero width with weight 1 for each button splits the row into two equal halves.
        barisTombol.addView(tombol("Tolak", R.drawable.ic_tutup_telepon, 0xFFE5484D,
            v -> tolak(), false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        barisTombol.addView(tombol("Jawab", R.drawable.ic_telepon, 0xFF1FA855,
            v -> jawab(), true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        akar.addView(barisTombol, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return akar;
    }

    /**
     * Builds a column of a 72dp circular icon button and a label below it. Only the button with
     * utama set is remembered as ikonJawab and gets the pulse animation.
     */
    private LinearLayout tombol(String label, int ikon, int warna, View.OnClickListener klik, boolean utama) {
        LinearLayout wadah = new LinearLayout(this);
        wadah.setOrientation(LinearLayout.VERTICAL);
        wadah.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView lingkar = new ImageView(this);
        lingkar.setImageResource(ikon);
        lingkar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        lingkar.setPadding(dp(20), dp(20), dp(20), dp(20));
        GradientDrawable latar = new GradientDrawable();
        latar.setShape(GradientDrawable.OVAL);
        latar.setColor(warna);
        lingkar.setBackground(latar);
        lingkar.setElevation(dp(6));
        lingkar.setContentDescription(label + " panggilan");
        lingkar.setOnClickListener(klik);
        wadah.addView(lingkar, new LinearLayout.LayoutParams(dp(72), dp(72)));

        TextView teks = new TextView(this);
        teks.setText(label);
        teks.setTextColor(Color.WHITE);
        teks.setTextSize(14);
        teks.setPadding(0, dp(10), 0, 0);
        teks.setGravity(Gravity.CENTER);
        wadah.addView(teks);

        if (utama) {
            // Tombol Jawab "bernapas" pelan.
            ikonJawab = lingkar;
            // Scales from 1 to 1.12 in 700 ms and back in REVERSE mode, so one full pulse takes
            // 1400 ms and repeats until onDestroy cancels it.
            denyut = ObjectAnimator.ofPropertyValuesHolder(lingkar,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.12f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.12f));
            denyut.setDuration(700);
            denyut.setRepeatCount(ValueAnimator.INFINITE);
            denyut.setRepeatMode(ValueAnimator.REVERSE);
            denyut.start();
        }
        return wadah;
    }

    private void mulaiDering() {
        if (pemutar != null || getar != null) return;
        // Bila notifikasi panggilan sudah berdering sendiri, layar ini tidak ikut berdering.
        // Mode Hening: diam; mode Getar: getar saja; mode Normal: getar dan nada dering.
        if (Pemberitahu.deringNotifikasiAktif(this, idPanggilan)) return;
        AudioManager audioManager = getSystemService(AudioManager.class);
        // Without an AudioManager the ringer is treated as Normal, so the screen both vibrates and
        // rings.
        int mode = audioManager == null ? AudioManager.RINGER_MODE_NORMAL : audioManager.getRingerMode();
        if (mode == AudioManager.RINGER_MODE_SILENT) return;
        getar = getSystemService(Vibrator.class);
        if (getar != null && getar.hasVibrator()) {
            // Waveform timings in ms: wait 0, vibrate 800, pause 600, vibrate 800, pause 1400.
            // Repeat index 0 loops the whole 3600 ms cycle until cancel.
            long[] pola = { 0, 800, 600, 800, 1400 };
            getar.vibrate(
                VibrationEffect.createWaveform(pola, 0),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
        }
        if (mode != AudioManager.RINGER_MODE_NORMAL) return; // getar saja bila mode getar

        try {
            Uri nada = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
            // Falls back to the system default ringtone URI when no actual ringtone is set.
            if (nada == null) nada = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            pemutar = new MediaPlayer();
            pemutar.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
            pemutar.setDataSource(this, nada);
            pemutar.setLooping(true);
            pemutar.prepare();
            pemutar.start();
        } catch (Exception e) {
            // Nada dering rusak/hilang — getar saja sudah cukup memanggil, jangan sampai crash.
            if (pemutar != null) pemutar.release();
            pemutar = null;
        }
    }

    private void hentikanDering() {
        if (pemutar != null) {
            // stop can throw in some player states, so it is guarded; release still runs so the
            // player is always freed.
            try { pemutar.stop(); } catch (IllegalStateException ignored) {}
            pemutar.release();
            pemutar = null;
        }
        if (getar != null) {
            getar.cancel();
            getar = null;
        }
    }

    /** Tombol volume saat dering = bisukan dering (bukan tutup panggilan). */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed, returning true so the volume does not change. The ringing
        // stops and Pemberitahu is asked to mute the call with this ID.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
            || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
            || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            hentikanDering();
            Pemberitahu.bisukanPanggilan(this, idPanggilan);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void jawab() {
        String id = idPanggilan;
        // selesaikan runs first, so ringing stops and the screen no longer counts as shown before
        // WebActivity starts.
        selesaikan();
        // Hentikan juga notifikasi panggilan yang mungkin masih tampil.
        Pemberitahu.hentikanPanggilan(this, id);
        startActivity(new Intent(this, WebActivity.class)
            .putExtra(WebActivity.EKSTRA_PANGGILAN, id)
            .putExtra(WebActivity.EKSTRA_JAWAB, true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        // Tutup layar ini beserta task-nya.
        finishAndRemoveTask();
    }

    private void tolak() {
        String id = idPanggilan;
        selesaikan();
        // Penolakan ditangani oleh receiver TolakPanggilan.
        sendBroadcast(new Intent(this, TolakPanggilan.class).putExtra(TolakPanggilan.EKSTRA_ID, id));
        finishAndRemoveTask();
    }

    /**
     * Shared exit for the timeout, tutup and Back: closes the screen without sending a rejection.
     */
    private void tutupSendiri() {
        selesaikan();
        finishAndRemoveTask();
    }

    private void selesaikan() {
        jam.removeCallbacks(habis);
        hentikanDering();
        // Safe to call repeatedly. tampil is cleared only if it still points at this instance, so
        // a newer screen's registration is kept.
        if (tampil.get() == this) tampil = new WeakReference<>(null);
    }

    @Override
    public void onBackPressed() {
        // Tombol kembali menutup layar dan menghentikan dering tanpa mengirim penolakan.
        tutupSendiri();
    }

    @Override
    protected void onDestroy() {
        // Covers finishes the screen did not start itself, so ringing and the timeout never
        // outlive the activity. The infinite pulse is cancelled here as well.
        selesaikan();
        if (denyut != null) denyut.cancel();
        super.onDestroy();
    }
}
