/*
 * Runs the sign-in screen. The user picks the ASN path (NIP) or the citizen path (NIK), and the
 * number and password are checked locally, then posted to /api/masuk through Klien on a background
 * thread. If Klien already reports a session, onCreate and onNewIntent skip the form and go
 * straight to WebActivity. A follow-up URL from the launching intent is stored under "lanjut" in
 * shared preferences, but only for the scheme and host of Klien.ASAL. It is handed to WebActivity
 * once and then removed. The chosen path is saved under "jalur" so the next launch reopens it.
 */
package id.go.velralor.serentak;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MasukActivity extends Activity {
    private EditText nip, sandi;
    private TextView galat, jalurAsn, jalurWarga;
    private Button masuk;
    /**
     * A single thread means sign-in posts run one at a time, off the UI thread; onDestroy shuts it
     * down.
     */
    private final ExecutorService latar = Executors.newSingleThreadExecutor();
    private SharedPreferences simpan;
    /**
     * True selects the NIP path; it drives the labels, the length filter, the validation in
     * cobaMasuk and the saved "jalur" value.
     */
    private boolean asn = true;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Klien.siap(this);
        simpan = getSharedPreferences("serentak-pilihan", MODE_PRIVATE);
        // With a session the layout is never inflated and no view field is assigned, so this
        // branch must return before any view code runs.
        if (Klien.adaSesi()) { simpanTujuan(getIntent()); bukaDaftar(); return; }
        setContentView(R.layout.activity_masuk);

        nip = findViewById(R.id.nip);
        sandi = findViewById(R.id.sandi);
        sandi.setTypeface(Typeface.DEFAULT);
        galat = findViewById(R.id.galat);
        masuk = findViewById(R.id.masuk);
        jalurAsn = findViewById(R.id.jalurAsn);
        jalurWarga = findViewById(R.id.jalurWarga);
        jalurAsn.setOnClickListener(v -> pilihJalur(true));
        jalurWarga.setOnClickListener(v -> pilihJalur(false));
        masuk.setOnClickListener(v -> cobaMasuk());
        findViewById(R.id.daftar).setOnClickListener(v -> {
            Intent i = new Intent(this, WebActivity.class);
            i.putExtra(WebActivity.EKSTRA_DAFTAR, true);
            startActivity(i);
        });
        findViewById(R.id.lupa).setOnClickListener(v -> tampilkan(
                asn ? "Kata sandi ASN sama dengan SIKEPO. Atur ulang lewat aplikasi SIKEPO atau Admin OPD Anda."
                    : "Hubungi admin Diskominfo Batang Hari untuk mengatur ulang kata sandi akun masyarakat.", false));
        sandi.setOnEditorActionListener((v, aksi, k) -> {
            if (aksi == EditorInfo.IME_ACTION_DONE) { cobaMasuk(); return true; }
            return false;
        });
        // Any stored value other than "warga", including none at all, selects the ASN path.
        pilihJalur(!"warga".equals(simpan.getString("jalur", "asn")));
        simpanTujuan(getIntent());
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        simpanTujuan(i);
        // Without a session the target stays stored until a successful sign-in reaches bukaDaftar.
        if (Klien.adaSesi()) bukaDaftar();
    }

    // Remembers the page to open once the user is signed in.
    private void simpanTujuan(Intent i) {
        Uri data = i == null ? null : i.getData();
        String url = i == null ? null : i.getStringExtra(WebActivity.EKSTRA_URL);
        // When both values pass the check, the data URI wins over the "url" extra. If neither
        // passes, any earlier "lanjut" value is left as it was.
        if (data != null && alamatSendiri(data.toString())) url = data.toString();
        if (alamatSendiri(url)) simpan.edit().putString("lanjut", url).apply();
    }

    private static boolean alamatSendiri(String url) {
        if (url == null) return false;
        Uri u = Uri.parse(url);
        // Scheme and host are compared with Klien.ASAL ignoring case, so another scheme, other
        // hosts, or a string with no scheme all give false.
        Uri asal = Uri.parse(Klien.ASAL);
        return asal.getScheme().equalsIgnoreCase(u.getScheme()) && asal.getHost().equalsIgnoreCase(u.getHost());
    }

    private void pilihJalur(boolean pilihAsn) {
        asn = pilihAsn;
        jalurAsn.setSelected(asn);
        jalurWarga.setSelected(!asn);
        warnaiJalur(jalurAsn, R.drawable.ic_gedung, asn);
        warnaiJalur(jalurWarga, R.drawable.ic_ktp, !asn);
        ((TextView) findViewById(R.id.judul)).setText(asn ? "Masuk dengan akun SIKEPO" : "Masuk sebagai masyarakat");
        ((TextView) findViewById(R.id.pengantar)).setText(asn
                ? "Gunakan NIP dan kata sandi SIKEPO. Akun Serentak Anda dibuat otomatis saat pertama masuk."
                : "Gunakan NIK dan kata sandi yang Anda buat saat mendaftar. Belum punya akun? Daftar dengan KTP di situs Serentak.");
        ((TextView) findViewById(R.id.labelNip)).setText(asn ? "NIP" : "NIK");
        ((TextView) findViewById(R.id.labelSandi)).setText(asn ? "Kata sandi SIKEPO" : "Kata sandi");
        nip.setHint(asn ? "18 digit NIP" : "16 digit NIK pada KTP");
        // Caps typed input at 18 digits for NIP and 16 for NIK, replacing any filters set in the
        // layout.
        nip.setFilters(new InputFilter[]{new InputFilter.LengthFilter(asn ? 18 : 16)});
        findViewById(R.id.daftar).setVisibility(asn ? View.GONE : View.VISIBLE);
        // Clears a message left over from the other path.
        galat.setVisibility(View.GONE);
    }

    private void warnaiJalur(TextView tampilan, int ikon, boolean aktif) {
        tampilan.setTextColor(getColor(aktif ? R.color.putih : R.color.lembut));
        Drawable d = getDrawable(ikon);
        if (d != null) {
            // Converts 18 dp to pixels; for example, a density of 2.0 gives 36 px.
            int ukuran = Math.round(18 * getResources().getDisplayMetrics().density);
            // Mutating first keeps the tint from changing other users of the same icon resource.
            d = d.mutate();
            d.setBounds(0, 0, ukuran, ukuran);
            d.setTintList(ColorStateList.valueOf(getColor(aktif ? R.color.emas_terang : R.color.lembut)));
            tampilan.setCompoundDrawablesRelative(d, null, null, null);
        }
    }

    /**
     * True gives red error styling; false gives the info styling used by the forgotten-password
     * hint.
     */
    private void tampilkan(String pesan, boolean merah) {
        galat.setText(pesan);
        galat.setBackgroundResource(merah ? R.drawable.bg_galat : R.drawable.bg_info);
        galat.setTextColor(getColor(merah ? R.color.bahaya : R.color.hutan_muda));
        galat.setVisibility(View.VISIBLE);
    }

    private void cobaMasuk() {
        String n = nip.getText().toString().replaceAll("\\s", "");
        String s = sandi.getText().toString();
        // NIP accepts 5 to 18 digits after spaces are removed, so "12345" passes and "1234" fails;
        // NIK must be exactly 16 digits.
        if (asn && !n.matches("\\d{5,18}")) { tampilkan("Tulis NIP Anda, hanya angka.", true); return; }
        if (!asn && !n.matches("\\d{16}")) { tampilkan("Tulis NIK 16 digit sesuai KTP.", true); return; }
        if (s.isEmpty()) { tampilkan("Kata sandi masih kosong.", true); return; }

        // The button stays disabled while the request runs, so repeated taps cannot queue
        // duplicate posts. It is re-enabled only on failure, because success finishes the
        // activity.
        masuk.setEnabled(false);
        masuk.setText("Memeriksa…");
        galat.setVisibility(View.GONE);
        // The path is saved before the result is known, so even a failed attempt remembers the
        // choice.
        simpan.edit().putString("jalur", asn ? "asn" : "warga").apply();
        latar.execute(() -> {
            try {
                JSONObject kirim = new JSONObject();
                // Both paths send the number under the key "nip".
                kirim.put("nip", n);
                kirim.put("sandi", s);
                // The response body is ignored; success means the call threw nothing.
                Klien.kirim("POST", "/api/masuk", kirim.toString());
                runOnUiThread(this::bukaDaftar);
            } catch (Exception e) {
                runOnUiThread(() -> {
                    masuk.setEnabled(true);
                    masuk.setText(R.string.masuk);
                    // Klien.Galat messages are shown as they are; any other exception shows a
                    // generic connection message.
                    tampilkan(e instanceof Klien.Galat ? e.getMessage() : "Tidak tersambung ke server. Periksa koneksi internet Anda.", true);
                });
            }
        });
    }

    private void bukaDaftar() {
        Intent tujuan = new Intent(this, WebActivity.class);
        String lanjut = simpan.getString("lanjut", null);
        if (lanjut != null) {
            // The URL is checked again on read, and it is removed either way, so a stored target
            // is used at most once.
            if (alamatSendiri(lanjut)) tujuan.putExtra(WebActivity.EKSTRA_URL, lanjut);
            simpan.edit().remove("lanjut").apply();
        }
        startActivity(tujuan);
        // Finishing here means Back does not return to the sign-in form.
        finish();
    }

    /**
     * shutdownNow interrupts a sign-in post that is still running.
     */
    @Override protected void onDestroy() { latar.shutdownNow(); super.onDestroy(); }
}
