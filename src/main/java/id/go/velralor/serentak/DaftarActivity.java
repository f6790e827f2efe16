/*
 * Shows the signed-in user's name and a list of chat threads, and reloads both from the server
 * every eight seconds while the screen is visible. onResume starts a load through muat, which
 * makes two GET requests on one background thread and parses the thread array with baca. It then
 * replaces the shared data list on the main thread, and Adaptor renders that list. Every outcome
 * ends in selesai, which clears the busy flag and, while the screen is shown, schedules the next
 * quiet reload, so loads form a chain and never overlap. A 401 error or the logout button sends
 * the user to the login screen and clears the task.
 */
package id.go.velralor.serentak;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Daftar utas obrolan dengan pembaruan berkala. */
public class DaftarActivity extends Activity {
    /**
     * Delay between the end of one load and the start of the next, counted from completion rather
     * than from the previous start.
     */
    private static final long SEGAR_MS = 8_000L;

    /**
     * One parsed thread row. Only baca fills its fields, and only the adapter reads them.
     */
    private static final class Utas {
        String id;
        String judul;
        String inisial;
        String warna;
        String waktu;
        int belum;
        String cuplikan;
        boolean rahasia;
        boolean prioritas;
    }

    /**
     * A single thread runs requests one at a time in order, so a logout queued behind a load runs
     * after that load.
     */
    private final ExecutorService latar = Executors.newSingleThreadExecutor();
    private final Handler detik = new Handler(Looper.getMainLooper());
    /**
     * Timer reloads pass false, so the swipe spinner stays hidden for background refreshes.
     */
    private final Runnable segar = () -> muat(false);
    private final List<Utas> data = new ArrayList<>();
    private Adaptor adaptor;
    private TextView nama;
    private View kosong;
    private SwipeRefreshLayout geser;
    /**
     * Stops loads from overlapping. It is set in muat and cleared in selesai, both on the main
     * thread.
     */
    private boolean sibuk;
    /**
     * True between onResume and onPause; a load that ends outside it schedules no reload.
     */
    private boolean tampil;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        Klien.siap(this);
        setContentView(R.layout.activity_daftar);
        nama = findViewById(R.id.nama);
        kosong = findViewById(R.id.kosong);
        geser = findViewById(R.id.segar);
        RecyclerView daftar = findViewById(R.id.daftar);
        daftar.setLayoutManager(new LinearLayoutManager(this));
        daftar.setAdapter(adaptor = new Adaptor());
        geser.setOnRefreshListener(() -> muat(true));
        findViewById(R.id.keluar).setOnClickListener(v -> keluar());
        findViewById(R.id.tulis).setOnClickListener(v ->
                startActivity(new Intent(this, DirektoriActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen reloads at once with the spinner, which also restarts the
        // timer chain stopped in onPause.
        tampil = true;
        muat(true);
    }

    @Override
    protected void onPause() {
        // Removes the pending reload so the screen does not keep refreshing while it is hidden.
        tampil = false;
        detik.removeCallbacks(segar);
        super.onPause();
    }

    private void muat(boolean segarkan) {
        // A swipe or resume during a running load is dropped, because that load's selesai will
        // schedule the next one.
        if (sibuk) return;
        sibuk = true;
        if (segarkan) geser.setRefreshing(true);
        latar.execute(() -> {
            try {
                String saya = Klien.get("/api/saya");
                String obrolan = Klien.get("/api/obrolan");
                // A missing name gives an empty string, but a missing "profil" object throws and
                // lands in the generic catch.
                String namaProfil = new JSONObject(saya).getJSONObject("profil").optString("nama", "");
                List<Utas> daftar = baca(new JSONObject(obrolan).getJSONArray("utas"));
                // The list and the views change only on the main thread, because the adapter reads
                // data during layout.
                runOnUiThread(() -> {
                    nama.setText(namaProfil);
                    data.clear();
                    data.addAll(daftar);
                    adaptor.notifyDataSetChanged();
                    kosong.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
                    selesai();
                });
            } catch (Klien.Galat g) {
                runOnUiThread(() -> {
                    selesai();
                    // Only HTTP 401 leaves the screen. Other server errors just retry on the next
                    // timer tick.
                    if (g.kode == 401) keMasuk();
                });
            } catch (Exception e) {
                // Any network or parse failure still calls selesai, so the busy flag clears and
                // polling continues.
                runOnUiThread(this::selesai);
            }
        });
    }

    private void selesai() {
        sibuk = false;
        geser.setRefreshing(false);
        // Removing before posting keeps exactly one pending reload, even if selesai runs twice.
        detik.removeCallbacks(segar);
        if (tampil) detik.postDelayed(segar, SEGAR_MS);
    }

    private List<Utas> baca(JSONArray arr) {
        List<Utas> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // Entries that are not objects are skipped, so the list can be shorter than the array.
            if (o == null) continue;
            Utas u = new Utas();
            u.id = o.optString("id");
            u.judul = o.optString("judul");
            u.cuplikan = o.optString("cuplikan");
            u.waktu = Tampil.jam(o.optString("waktu", null));
            u.belum = o.optInt("belumDibaca");
            u.rahasia = o.optBoolean("rahasia");
            JSONObject lawan = o.optJSONObject("lawan");
            String namaLawan = lawan == null ? "" : lawan.optString("inisial");
            u.inisial = Tampil.inisial(u.judul, namaLawan);
            // With no "lawan" object the avatar is #0A3D33. With a "lawan" that lacks "warna" it
            // is #0F5A4A.
            u.warna = lawan == null ? "#0A3D33" : lawan.optString("warna", "#0F5A4A");
            u.prioritas = o.optBoolean("prioritas");
            out.add(u);
        }
        return out;
    }

    private final class Adaptor extends RecyclerView.Adapter<Adaptor.Baris> {
        @Override
        public Baris onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_utas, parent, false);
            return new Baris(v);
        }

        @Override
        public void onBindViewHolder(Baris b, int posisi) {
            Utas u = data.get(posisi);
            b.inisial.setText(u.inisial);
            warnai(b.inisial, u.warna);
            b.judul.setText(u.judul);
            // A secret thread never shows its preview, and an empty preview shows a placeholder
            // instead.
            b.cuplikan.setText(u.rahasia ? "Pesan rahasia" : (u.cuplikan == null || u.cuplikan.isEmpty() ? "Belum ada pesan" : u.cuplikan));
            b.waktu.setText(u.waktu);
            b.gembok.setVisibility(u.rahasia ? View.VISIBLE : View.GONE);

            // Both branches set text colors because rows are recycled and would otherwise keep the
            // previous row's colors. Counts above 99 are capped, so 150 shows "99+". Priority
            // threads get a gold badge with dark text.
            if (u.belum > 0) {
                b.lencana.setVisibility(View.VISIBLE);
                b.lencana.setText(u.belum > 99 ? "99+" : String.valueOf(u.belum));
                b.lencana.setBackgroundTintList(ColorStateList.valueOf(getColor(u.prioritas ? R.color.emas : R.color.hutan_muda)));
                b.lencana.setTextColor(getColor(u.prioritas ? R.color.teks : R.color.putih));
                b.waktu.setTextColor(getColor(R.color.hutan_muda));
                b.cuplikan.setTextColor(getColor(R.color.teks));
            } else {
                b.lencana.setVisibility(View.GONE);
                b.waktu.setTextColor(getColor(R.color.lembut));
                b.cuplikan.setTextColor(getColor(R.color.lembut));
            }
            // The listener captures this row's u, so a tap opens the thread the row currently
            // shows.
            b.itemView.setOnClickListener(v -> {
                Intent i = new Intent(DaftarActivity.this, ObrolanActivity.class);
                i.putExtra("id", u.id);
                i.putExtra("judul", u.judul);
                startActivity(i);
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        final class Baris extends RecyclerView.ViewHolder {
            final TextView inisial;
            final TextView judul;
            final TextView cuplikan;
            final TextView waktu;
            final TextView lencana;
            final View gembok;

            Baris(View v) {
                super(v);
                inisial = v.findViewById(R.id.inisial);
                judul = v.findViewById(R.id.judul);
                cuplikan = v.findViewById(R.id.cuplikan);
                waktu = v.findViewById(R.id.waktu);
                lencana = v.findViewById(R.id.lencana);
                gembok = v.findViewById(R.id.gembok);
            }
        }
    }

    /**
     * Invalid hex falls back to #0F5A4A. mutate lets one avatar's tint differ from others that
     * share the same drawable.
     */
    private void warnai(TextView v, String hex) {
        int warna;
        try {
            warna = Color.parseColor(hex);
        } catch (Exception e) {
            warna = Color.parseColor("#0F5A4A");
        }
        Drawable dasar = getDrawable(R.drawable.bg_avatar);
        if (dasar == null) return;
        Drawable salinan = dasar.mutate();
        salinan.setTint(warna);
        v.setBackground(salinan);
    }

    private void keluar() {
        latar.execute(() -> {
            // A failed logout request is ignored, so the local session is cleared and the user
            // returns to login either way.
            try { Klien.kirim("POST", "/api/keluar", "{}"); } catch (Exception ignored) {}
            Klien.hapusSesi();
            runOnUiThread(this::keMasuk);
        });
    }

    private void keMasuk() {
        Intent i = new Intent(this, MasukActivity.class);
        // Clearing the task means Back cannot return to this list after logout or a 401.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    @Override
    protected void onDestroy() {
        detik.removeCallbacks(segar);
        // Interrupts any running request after pending reloads are removed, so no new load is
        // queued.
        latar.shutdownNow();
        super.onDestroy();
    }
}
