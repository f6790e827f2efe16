/*
 * Shows a two-level staff directory: a list of units loaded from /api/direktori, then either the
 * staff of one opened unit or a free-text search across all units. Tapping a person asks the
 * server for a chat and hands its id to ObrolanActivity. Every request runs on one background
 * thread and posts its result back to the UI thread. A staff result is applied only if its request
 * number still equals nomorMuat, so a slow earlier response cannot overwrite a newer one; the unit
 * list always fills its cache. The shared baris list feeds the adapter, while opdBuka and the
 * search text decide what the header, refresh gesture and back button act on.
 */
package id.go.velralor.serentak;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

// Direktori ASN per OPD; pencarian pegawai dan pembukaan obrolan langsung.
public class DirektoriActivity extends Activity {

    /**
     * Adapter view types, chosen per row by whether the row object is an Opd or an Orang.
     */
    private static final int JENIS_OPD = 1;
    private static final int JENIS_ORANG = 2;

    /**
     * A single thread runs requests one at a time in the order they were queued; it is shut down
     * in onDestroy.
     */
    private final ExecutorService latar = Executors.newSingleThreadExecutor();
    private final Handler jeda = new Handler(Looper.getMainLooper());
    /**
     * The same Runnable instance is reused so removeCallbacks can cancel a search that is still
     * waiting to run.
     */
    private final Runnable cariNanti = this::muat;
    /**
     * Generation counter: each load increments it and keeps its own value, and callbacks compare
     * that value with the current one. Example: typing "a" starts load 5, then "ab" starts load 6;
     * when load 5 answers, get() returns 6, so its rows are dropped.
     */
    private final AtomicInteger nomorMuat = new AtomicInteger();
    /**
     * Cache of units from the last muatOpd, with the user's own unit first; it lets the unit list
     * be redrawn without a request.
     */
    private final List<Opd> daftarOpd = new ArrayList<>();
    /**
     * Rows the adapter shows, either all Opd or all Orang; changed only on the UI thread and
     * always followed by notifyDataSetChanged.
     */
    private final List<Object> baris = new ArrayList<>();
    /**
     * Groups digits the Indonesian way, for example 12345 becomes "12.345".
     */
    private final NumberFormat angka =
            NumberFormat.getIntegerInstance(new Locale("id", "ID"));

    private EditText kata;
    private TextView status;
    private TextView judul;
    private TextView sub;
    private SwipeRefreshLayout segar;
    private Adaptor adaptor;
    /**
     * The unit that is open; null means the top level, which is the unit list or a global search.
     */
    private Opd opdBuka;
    private String opdSaya;
    /**
     * Server total across all units; 0 makes the header use its generic subtitle.
     */
    private int totalAsn;
    /**
     * Blocks a second chat request while one is running, so repeated taps start only one.
     */
    private boolean membuka;

    @Override
    protected void onCreate(Bundle simpan) {
        super.onCreate(simpan);
        // Must run before any request, because Klien.get uses the client created here.
        Klien.siap(this);
        setContentView(R.layout.activity_direktori);
        kata = findViewById(R.id.kata);
        status = findViewById(R.id.status);
        judul = findViewById(R.id.judul);
        sub = findViewById(R.id.sub);
        segar = findViewById(R.id.segar);

        RecyclerView hasil = findViewById(R.id.hasil);
        hasil.setLayoutManager(new LinearLayoutManager(this));
        hasil.setAdapter(adaptor = new Adaptor());
        segar.setColorSchemeColors(getColor(R.color.hutan_muda));
        // Pull-to-refresh reloads units only at the top level with an empty query; otherwise it
        // reruns the current unit listing or search.
        segar.setOnRefreshListener(() -> {
            if (opdBuka == null && kata.getText().toString().trim().isEmpty()) {
                muatOpd();
            } else {
                muat();
            }
        });

        findViewById(R.id.kembali).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.cari).setOnClickListener(v -> {
            sembunyikanPapanKetik();
            muat();
        });
        kata.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Debounce: each edit cancels the pending search and schedules a new one 300 ms later,
            // so fast typing triggers a single muat after the last key.
            @Override public void afterTextChanged(Editable s) {
                jeda.removeCallbacks(cariNanti);
                jeda.postDelayed(cariNanti, 300);
            }
        });
        // Only the keyboard's search action is consumed; returning false leaves other actions to
        // the default handling.
        kata.setOnEditorActionListener((v, aksi, event) -> {
            if (aksi != EditorInfo.IME_ACTION_SEARCH) return false;
            sembunyikanPapanKetik();
            muat();
            return true;
        });

        // The header is drawn before data arrives, using the generic subtitle because totalAsn is
        // still 0.
        tampilkanKepala();
        muatOpd();
    }

    @Override
    public void onBackPressed() {
        // Back steps out one level at a time: first it closes an open unit, then it clears a
        // search, and only then does it leave. The cleared text fires the watcher, and the
        // debounced muat then finds the top level with an empty query and redraws the cached
        // units.
        if (opdBuka != null) {
            opdBuka = null;
            kata.setText("");
            tampilkanKepala();
            tampilkanDaftarOpd();
            return;
        }
        if (!kata.getText().toString().isEmpty()) {
            kata.setText("");
            return;
        }
        super.onBackPressed();
    }

    private void tampilkanKepala() {
        if (opdBuka != null) {
            judul.setText(opdBuka.singkatan);
            sub.setText(opdBuka.nama + ", " + angka.format(opdBuka.jumlah) + " ASN");
            kata.setHint("Cari nama, NIP, atau jabatan di " + opdBuka.singkatan);
        } else {
            judul.setText("Direktori ASN");
            // The count is shown only after a positive total has loaded, for example 1200 across
            // 40 units gives "1.200 ASN di 40 OPD".
            sub.setText(totalAsn > 0
                    ? angka.format(totalAsn) + " ASN di " + daftarOpd.size() + " OPD"
                    : "ASN Pemkab Nusa Indah per OPD");
            kata.setHint("Cari nama, NIP, atau jabatan");
        }
    }

    private void tampilkanStatus(String teks) {
        status.setText(teks);
        // Null or empty text hides the status line completely, so it takes up no space.
        status.setVisibility(teks == null || teks.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void muatOpd() {
        // Taking a new number invalidates any search still in flight.
        int nomor = nomorMuat.incrementAndGet();
        segar.setRefreshing(true);
        latar.execute(() -> {
            try {
                JSONObject data = new JSONObject(Klien.get("/api/direktori"));
                JSONArray arus = data.optJSONArray("opd");
                List<Opd> opd = new ArrayList<>();
                // A JSON null becomes a Java null rather than the text "null"; a missing key also
                // gives null through the fallback.
                String saya = data.isNull("opdSaya") ? null : data.optString("opdSaya", null);
                // A missing "opd" array leaves the list empty, and entries that are not objects
                // are skipped.
                for (int i = 0; arus != null && i < arus.length(); i++) {
                    JSONObject item = arus.optJSONObject(i);
                    if (item == null) continue;
                    Opd unit = new Opd();
                    unit.id = item.optString("id");
                    unit.nama = item.optString("nama");
                    unit.singkatan = item.optString("singkatan");
                    unit.jumlah = item.optInt("jumlah");
                    // With saya null, equals is false, so no unit is marked as the user's.
                    unit.milikSaya = unit.id.equals(saya);
                    // The user's own unit is moved to the front, and the other units keep the
                    // server's order.
                    if (unit.milikSaya) opd.add(0, unit); else opd.add(unit);
                }
                int total = data.optInt("total");
                runOnUiThread(() -> {
                    // A newer search or unit load keeps its spinner, but the units still fill
                    // the cache.
                    if (nomor == nomorMuat.get()) segar.setRefreshing(false);
                    daftarOpd.clear();
                    daftarOpd.addAll(opd);
                    opdSaya = saya;
                    totalAsn = total;
                    tampilkanKepala();
                    // The cache and header are always updated, but the visible rows are replaced
                    // only at the top level with no query, so open search results stay on screen.
                    if (opdBuka == null && kata.getText().toString().trim().isEmpty()) {
                        tampilkanDaftarOpd();
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> gagal(nomor, e));
            }
        });
    }

    private void tampilkanDaftarOpd() {
        baris.clear();
        baris.addAll(daftarOpd);
        adaptor.notifyDataSetChanged();
        tampilkanStatus(daftarOpd.isEmpty()
                ? "Belum ada ASN di direktori. Data ASN disalin dari SIKEPO setiap malam."
                : "");
    }

    /**
     * Loads staff for the open unit, or a global search at the top level, and turns the response
     * into rows plus a status line.
     */
    private void muat() {
        String q = kata.getText().toString().trim();
        // At the top level with an empty query no request is needed. Bumping the counter discards
        // any running search, and the cached units are shown again.
        if (opdBuka == null && q.isEmpty()) {
            nomorMuat.incrementAndGet();
            segar.setRefreshing(false);
            tampilkanDaftarOpd();
            return;
        }
        int nomor = nomorMuat.incrementAndGet();
        // opdBuka and q are captured now, so the background task builds its request from the state
        // at the moment it was queued.
        Opd unit = opdBuka;
        segar.setRefreshing(true);
        latar.execute(() -> {
            try {
                String alamat = unit != null
                        ? "/api/direktori?opd=" + Uri.encode(unit.id) + "&q=" + Uri.encode(q)
                        : "/api/direktori?q=" + Uri.encode(q);
                JSONObject hasil = new JSONObject(Klien.get(alamat));
                // Unit responses list staff under "pegawai" and searches under "hasil". The unit's
                // abbreviation is added to the job title only in global results, where the unit is
                // not shown elsewhere.
                List<Orang> orang = bacaOrang(hasil.optJSONArray(
                        unit != null ? "pegawai" : "hasil"), unit == null);
                // If the server omits total, it defaults to the number of rows, so the "x of y"
                // message never appears.
                int total = hasil.optInt("total", orang.size());
                runOnUiThread(() -> {
                    if (nomor != nomorMuat.get()) return;
                    segar.setRefreshing(false);
                    baris.clear();
                    baris.addAll(orang);
                    adaptor.notifyDataSetChanged();
                    // No rows gives a "not found" message. A partial list gives, for example, "50
                    // dari 230 ASN." plus a hint, and with a unit and no query that hint explains
                    // the ordering. A full list shows a count only for global searches.
                    if (orang.isEmpty()) {
                        tampilkanStatus(q.isEmpty()
                                ? "Belum ada ASN di OPD ini."
                                : "Tidak ada ASN dengan kata \"" + q + "\""
                                + (unit != null ? " di " + unit.singkatan + "."
                                : ". Coba nama, NIP, atau jabatan, misalnya Kepala Bidang."));
                    } else if (total > orang.size()) {
                        tampilkanStatus(orang.size() + " dari " + angka.format(total)
                                + " ASN. " + (unit != null && q.isEmpty()
                                ? "Urut eselon; cari nama, NIP, atau jabatan untuk menemukan yang lain."
                                : "Tambah kata untuk mempersempit."));
                    } else {
                        tampilkanStatus(unit == null ? orang.size() + " ASN ditemukan" : "");
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> gagal(nomor, e));
            }
        });
    }

    /**
     * Errors from stale loads are dropped. A 401 closes the activity; other Galat messages come
     * from the server and are shown as they are. Any other exception, such as a network or JSON
     * failure, gets the generic retry text.
     */
    private void gagal(int nomor, Exception e) {
        if (nomor != nomorMuat.get()) return;
        segar.setRefreshing(false);
        if (e instanceof Klien.Galat && ((Klien.Galat) e).kode == 401) {
            finish();
            return;
        }
        tampilkanStatus(e instanceof Klien.Galat ? e.getMessage()
                : "Direktori gagal dimuat. Tarik ke bawah untuk mencoba lagi.");
    }

    private List<Orang> bacaOrang(JSONArray arus, boolean denganSingkatan) {
        List<Orang> orang = new ArrayList<>();
        // A missing array gives an empty list, and entries that are not objects are skipped.
        if (arus == null) return orang;
        for (int i = 0; i < arus.length(); i++) {
            JSONObject item = arus.optJSONObject(i);
            if (item == null) continue;
            Orang o = new Orang();
            o.id = item.optString("id");
            o.nama = item.optString("nama");
            o.jabatan = item.optString("jabatan");
            String singkatan = item.optString("singkatan");
            if (denganSingkatan && !singkatan.isEmpty()) {
                o.jabatan += ", " + singkatan;
            }
            o.lencana = item.optString("lencana");
            o.inisial = Tampil.inisial(o.nama, item.optString("inisial"));
            // A fixed colour is used when the server sends none; malformed values are caught later
            // by warna().
            o.warna = item.optString("warna", "#0F5A4A");
            orang.add(o);
        }
        return orang;
    }

    /**
     * Clearing the text schedules a debounced search, and removeCallbacks cancels it so only the
     * explicit muat runs. The rows are emptied so the old list never appears under the new header.
     */
    private void bukaOpd(Opd unit) {
        opdBuka = unit;
        kata.setText("");
        jeda.removeCallbacks(cariNanti);
        baris.clear();
        adaptor.notifyDataSetChanged();
        tampilkanKepala();
        tampilkanStatus("");
        muat();
    }

    /**
     * Asks the server for a chat with this person, then opens it and closes the directory. On
     * failure the exception message is shown as a toast, and membuka is reset so another tap can
     * try again.
     */
    private void buka(Orang orang) {
        if (membuka) return;
        membuka = true;
        latar.execute(() -> {
            try {
                JSONObject tubuh = new JSONObject();
                tubuh.put("penggunaId", orang.id);
                JSONObject balasan = new JSONObject(
                        Klien.kirim("POST", "/api/obrolan/baru", tubuh.toString()));
                String id = balasan.getString("id");
                runOnUiThread(() -> {
                    membuka = false;
                    Intent i = new Intent(this, ObrolanActivity.class);
                    i.putExtra("id", id);
                    i.putExtra("judul", orang.nama);
                    startActivity(i);
                    finish();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    membuka = false;
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private void sembunyikanPapanKetik() {
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (im != null) im.hideSoftInputFromWindow(kata.getWindowToken(), 0);
    }

    /**
     * Any failure to parse the server's colour, including a null value, falls back to the app's
     * own colour.
     */
    private int warna(String nilai) {
        try {
            return Color.parseColor(nilai);
        } catch (Exception ignored) {
            return getColor(R.color.hutan_muda);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending debounced search and stops the background thread, interrupting any
        // running task.
        jeda.removeCallbacks(cariNanti);
        latar.shutdownNow();
        super.onDestroy();
    }

    private final class Adaptor extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int posisi) {
            return baris.get(posisi) instanceof Opd ? JENIS_OPD : JENIS_ORANG;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup wadah, int jenis) {
            LayoutInflater pabrik = LayoutInflater.from(wadah.getContext());
            if (jenis == JENIS_OPD) {
                return new BarisOpd(pabrik.inflate(R.layout.item_opd, wadah, false));
            }
            return new BarisOrang(pabrik.inflate(R.layout.item_orang, wadah, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder penampil, int posisi) {
            Object data = baris.get(posisi);
            // Both the holder type and the data type are checked, so a mismatched pair binds
            // nothing.
            if (penampil instanceof BarisOpd && data instanceof Opd) {
                Opd unit = (Opd) data;
                BarisOpd b = (BarisOpd) penampil;
                // The badge uses up to three letters of the abbreviation, uppercased; for example
                // "Bappeda 2" becomes "BAP", and an abbreviation with no letters shows "OPD".
                String tanda = unit.singkatan.replaceAll("[^A-Za-z]", "");
                b.tanda.setText(tanda.isEmpty() ? "OPD"
                        : tanda.substring(0, Math.min(3, tanda.length()))
                                .toUpperCase(Locale.ROOT));
                b.nama.setText(unit.nama);
                b.ket.setText(unit.milikSaya ? "Unit kerja Anda" : unit.singkatan);
                b.ket.setTextColor(getColor(
                        unit.milikSaya ? R.color.hutan_muda : R.color.lembut));
                b.jumlah.setText(angka.format(unit.jumlah));
                // Click listeners are set again on every bind because holders are recycled between
                // rows.
                b.itemView.setOnClickListener(v -> bukaOpd(unit));
                return;
            }
            if (penampil instanceof BarisOrang && data instanceof Orang) {
                Orang o = (Orang) data;
                BarisOrang b = (BarisOrang) penampil;
                b.inisial.setText(o.inisial);
                b.inisial.setBackgroundTintList(ColorStateList.valueOf(warna(o.warna)));
                b.nama.setText(o.nama);
                b.jabatan.setText(o.jabatan);
                b.lencana.setText(o.lencana);
                // An empty badge is hidden. Badges starting with "Eselon" get their own background
                // and text colours.
                b.lencana.setVisibility(o.lencana == null || o.lencana.isEmpty()
                        ? View.GONE : View.VISIBLE);
                boolean eselon = o.lencana != null && o.lencana.startsWith("Eselon");
                b.lencana.setBackgroundTintList(ColorStateList.valueOf(getColor(
                        eselon ? R.color.emas_lembut : R.color.hijau_lembut)));
                b.lencana.setTextColor(getColor(
                        eselon ? R.color.emas_dalam : R.color.hutan_muda));
                b.itemView.setOnClickListener(v -> buka(o));
            }
        }

        @Override
        public int getItemCount() {
            return baris.size();
        }
    }

    /**
     * Looks up the row's subviews once per inflation so binding does not search the view tree
     * again.
     */
    private static final class BarisOpd extends RecyclerView.ViewHolder {
        final TextView tanda;
        final TextView nama;
        final TextView ket;
        final TextView jumlah;

        BarisOpd(@NonNull View tampilan) {
            super(tampilan);
            tanda = tampilan.findViewById(R.id.tanda);
            nama = tampilan.findViewById(R.id.nama);
            ket = tampilan.findViewById(R.id.ket);
            jumlah = tampilan.findViewById(R.id.jumlah);
        }
    }

    private static final class BarisOrang extends RecyclerView.ViewHolder {
        final TextView inisial;
        final TextView nama;
        final TextView jabatan;
        final TextView lencana;

        BarisOrang(@NonNull View tampilan) {
            super(tampilan);
            inisial = tampilan.findViewById(R.id.inisial);
            nama = tampilan.findViewById(R.id.nama);
            jabatan = tampilan.findViewById(R.id.jabatan);
            lencana = tampilan.findViewById(R.id.lencana);
        }
    }

    /**
     * Plain holders filled from JSON on the background thread and read only on the UI thread after
     * the handoff.
     */
    private static final class Opd {
        String id;
        String nama;
        String singkatan;
        int jumlah;
        boolean milikSaya;
    }

    private static final class Orang {
        String id;
        String nama;
        String jabatan;
        String lencana;
        String inisial;
        String warna;
    }
}
