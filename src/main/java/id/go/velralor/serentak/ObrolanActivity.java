/*
 * Runs a single chat screen. It loads the conversation header and messages from the server on one
 * background thread, shows them in a RecyclerView, and polls again every 6 seconds while the
 * screen is resumed. It also sends text, uploads a picked file and downloads attachments through
 * DownloadManager. The message list and all views change only on the main thread, and the `sibuk`
 * flag keeps loads from overlapping. `sayaId` is fetched once before the first parse, because
 * `baca` needs it to mark the user's own messages. `onResume` starts loading, `selesai` schedules
 * the next poll, and `onPause` and `onDestroy` cancel it.
 */
package id.go.velralor.serentak;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObrolanActivity extends Activity {
    /**
     * Request code for the file chooser. `onActivityResult` matches it so that results from other
     * requests are ignored.
     */
    private static final int PILIH = 44;
    /**
     * Upload cap of 40 × 1024 × 1024 = 41,943,040 bytes. Reading the picked file stops with an
     * error as soon as the running byte count goes past it.
     */
    private static final int BATAS = 40 * 1024 * 1024;

    /**
     * One parsed message, built by `baca`. Display strings such as time, day label, reply preview
     * and task text are prepared there, so binding a row does no JSON or date work.
     */
    private static final class Pesan {
        String isi;
        String jenis;
        String nama;
        String waktu;
        String warna;
        String pengirimId;
        String berkasId;
        String berkasNama;
        /**
         * `milik` is true when the sender id equals `sayaId`. `penerima` is the recipient count,
         * and read ticks appear only when it is above zero.
         */
        boolean milik;
        boolean rahasia;
        boolean dibaca;
        int penerima;
        /**
         * `hariKunci` is compared between neighbouring messages to decide where a day header goes.
         * `hariLabel` is the text that header shows.
         */
        String hariKunci;
        String hariLabel;
        String balasan;
        String tugas;
    }

    /**
     * A single-thread executor runs loads, sends and uploads one at a time in the order they were
     * submitted. A reload queued after a send therefore runs after the send has finished.
     */
    private final ExecutorService latar = Executors.newSingleThreadExecutor();
    private final Handler detik = new Handler(Looper.getMainLooper());
    /**
     * The polling reload runs without the pull-to-refresh spinner.
     */
    private final Runnable segar = () -> muat(false);
    /**
     * The list behind the adapter. It is replaced as a whole on the main thread after each
     * successful load.
     */
    private final List<Pesan> data = new ArrayList<>();
    private SwipeRefreshLayout geser;
    private RecyclerView daftar;
    private Adaptor adaptor;
    private EditText isi;
    private View komposer;
    private String idObrolan;
    /**
     * Stays empty until the first load reads the profile. An empty value makes the next load fetch
     * it again.
     */
    private String sayaId = "";
    /**
     * Set while a load is running, so `muat` returns at once. Only `selesai` clears it.
     */
    private boolean sibuk;
    /**
     * True between `onResume` and `onPause`; a load that ends outside it schedules no poll.
     */
    private boolean tampil;
    /**
     * Send permission from the last load. `kirimTeks` does nothing while it is false.
     */
    private boolean bolehKirim = true;
    /**
     * Conversation type from the last load. The value "pribadi" hides sender names in the adapter.
     */
    private String jenisUtas = "";
    /**
     * The message whose download is waiting for the storage-permission answer.
     */
    private Pesan unduhanTunda;

    @Override
    protected void onCreate(Bundle simpanan) {
        super.onCreate(simpanan);
        Klien.siap(this);
        // If no id was passed, `muat` always returns early and the screen stays empty.
        idObrolan = getIntent().getStringExtra("id");
        setContentView(R.layout.activity_obrolan);
        ((TextView) findViewById(R.id.judul)).setText(getIntent().getStringExtra("judul"));
        geser = findViewById(R.id.segar);
        isi = findViewById(R.id.isi);
        komposer = findViewById(R.id.komposer);
        daftar = findViewById(R.id.pesan);
        LinearLayoutManager penata = new LinearLayoutManager(this);
        // Stacking from the end keeps a short conversation at the bottom of the list, like a chat.
        penata.setStackFromEnd(true);
        daftar.setLayoutManager(penata);
        adaptor = new Adaptor();
        daftar.setAdapter(adaptor);
        findViewById(R.id.kembali).setOnClickListener(v -> finish());
        geser.setOnRefreshListener(() -> muat(true));
        findViewById(R.id.kirim).setOnClickListener(v -> kirimTeks());
        findViewById(R.id.berkas).setOnClickListener(v -> pilihBerkas());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume reloads with the spinner. The load's `selesai` call then restarts polling,
        // which `onPause` stopped.
        tampil = true;
        muat(true);
    }

    @Override
    protected void onPause() {
        tampil = false;
        detik.removeCallbacks(segar);
        super.onPause();
    }

    /**
     * Fetches the profile if needed, then the conversation, on the background thread. It works out
     * the header values there and posts everything to the main thread in one step. `baru` only
     * controls whether the spinner is shown.
     */
    private void muat(boolean baru) {
        // A second call while a load is running is dropped, for example a pull-to-refresh during a
        // poll.
        if (sibuk || idObrolan == null) return;
        sibuk = true;
        if (baru) geser.setRefreshing(true);
        latar.execute(() -> {
            try {
                // The profile is read before parsing so that `baca` can compare sender ids with
                // `sayaId`.
                if (sayaId.isEmpty()) {
                    JSONObject profil = new JSONObject(Klien.get("/api/saya"));
                    sayaId = profil.getJSONObject("profil").optString("id");
                }
                JSONObject ringkas = new JSONObject(Klien.get("/api/obrolan/" + Uri.encode(idObrolan)));
                List<Pesan> pesanBaru = baca(ringkas.getJSONArray("pesan"));
                JSONArray anggota = ringkas.optJSONArray("anggota");
                String jenis = ringkas.optString("jenis");
                // The conversation partner is the first member that is not the current user.
                JSONObject lawan = null;
                if (anggota != null) {
                    for (int i = 0; i < anggota.length(); i++) {
                        JSONObject orang = anggota.optJSONObject(i);
                        if (orang != null && !sayaId.equals(orang.optString("id"))) {
                            lawan = orang;
                            break;
                        }
                    }
                }
                // A private chat with a known partner shows the partner's `jabatan`. Otherwise the
                // subtitle shows the member count, so 5 members gives "5 anggota", and it is empty
                // when there is no member array.
                String sub = "pribadi".equals(jenis) && lawan != null
                        ? lawan.optString("jabatan")
                        : anggota == null ? "" : anggota.length() + " anggota";
                String inisial = "pribadi".equals(jenis) && lawan != null
                        ? Tampil.inisial(lawan.optString("nama"), lawan.optString("inisial"))
                        : Tampil.inisial(ringkas.optString("judul"), "");
                // The avatar colour is the partner's colour in a private chat, with fixed
                // fallbacks otherwise.
                String warna = "pribadi".equals(jenis) && lawan != null
                        ? lawan.optString("warna", "#0F5A4A") : "#0A3D33";
                boolean izinKirim = ringkas.optBoolean("bolehKirim", true);
                runOnUiThread(() -> {
                    LinearLayoutManager atur = (LinearLayoutManager) daftar.getLayoutManager();
                    // `akhir` is -1 without a layout manager. With 20 messages, a last visible
                    // position of 18 gives 18 >= 18 and auto-scroll; a position of 17 keeps the
                    // user's place.
                    int akhir = atur == null ? -1 : atur.findLastVisibleItemPosition();
                    // Only scroll to the end when the user is already near the latest message.
                    boolean diBawah = data.isEmpty() || akhir >= data.size() - 2;
                    ((TextView) findViewById(R.id.sub)).setText(sub);
                    ((TextView) findViewById(R.id.judul)).setText(
                        ringkas.optString("judul", getIntent().getStringExtra("judul")));
                    bolehKirim = izinKirim;
                    jenisUtas = jenis;
                    // When the server disallows sending, the composer is hidden and the read-only
                    // notice is shown instead.
                    komposer.setVisibility(izinKirim ? View.VISIBLE : View.GONE);
                    findViewById(R.id.hanyaBaca).setVisibility(izinKirim ? View.GONE : View.VISIBLE);
                    TextView avatar = findViewById(R.id.avatar);
                    avatar.setText(inisial);
                    avatar.setBackgroundTintList(ColorStateList.valueOf(warna(warna)));
                    // The list is replaced whole and every row is rebound, because the new
                    // messages are not diffed against the old ones.
                    data.clear();
                    data.addAll(pesanBaru);
                    adaptor.notifyDataSetChanged();
                    if (diBawah && !data.isEmpty()) daftar.scrollToPosition(data.size() - 1);
                    // Every outcome ends in `selesai`, so `sibuk` is reset and the next poll is
                    // scheduled.
                    selesai();
                });
            } catch (Klien.Galat e) {
                runOnUiThread(() -> {
                    selesai();
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    if (e.kode == 401) finish();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    selesai();
                    Toast.makeText(this, "Percakapan gagal dimuat.", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * The pending poll is removed before one is posted. Loads started by resume, refresh or send
     * therefore never stack extra timers.
     */
    private void selesai() {
        sibuk = false;
        geser.setRefreshing(false);
        detik.removeCallbacks(segar);
        if (tampil) detik.postDelayed(segar, 6000);
    }

    /**
     * Entries that are not JSON objects are skipped. Missing fields become empty strings or false
     * through the `opt` getters.
     */
    private List<Pesan> baca(JSONArray arus) {
        List<Pesan> hasil = new ArrayList<>();
        for (int i = 0; i < arus.length(); i++) {
            JSONObject ob = arus.optJSONObject(i);
            if (ob == null) continue;
            Pesan p = new Pesan();
            p.isi = ob.optString("isi");
            p.jenis = ob.optString("jenis");
            p.rahasia = ob.optBoolean("rahasia");
            p.waktu = Tampil.jamSaja(ob.optString("dibuatPada"));
            p.hariKunci = Tampil.kunciHari(ob.optString("dibuatPada"));
            p.hariLabel = Tampil.labelHari(ob.optString("dibuatPada"));
            JSONObject pengirim = ob.optJSONObject("pengirim");
            p.nama = pengirim == null ? "" : pengirim.optString("nama");
            p.pengirimId = pengirim == null ? "" : pengirim.optString("id");
            // A missing sender or sender colour falls back to the default green.
            p.warna = pengirim == null ? "#0F5A4A" : pengirim.optString("warna", "#0F5A4A");
            // A message counts as read only when `resi` is exactly "dibaca".
            p.dibaca = "dibaca".equals(ob.optString("resi"));
            p.penerima = ob.optInt("penerimaJumlah");
            p.milik = pengirim != null && sayaId.equals(pengirim.optString("id"));
            JSONObject berkas = ob.optJSONObject("berkas");
            // Without a `berkas` object, `berkasId` and `berkasNama` stay null and the adapter
            // hides the file row.
            if (berkas != null) {
                p.berkasId = berkas.optString("id");
                p.berkasNama = berkas.optString("nama");
            }
            JSONObject balas = ob.optJSONObject("balasan");
            if (balas != null) {
                // The reply preview is one string of the form "nama: cuplikan".
                p.balasan = balas.optString("nama") + ": " + balas.optString("cuplikan");
            }
            JSONObject tugas = ob.optJSONObject("tugas");
            // A task with an empty title is ignored. Otherwise it becomes three lines: status,
            // title, and "Untuk" followed by the assignee name.
            if (tugas != null && !tugas.optString("judul").isEmpty()) {
                p.tugas = ("selesai".equals(tugas.optString("status"))
                        ? "Disposisi selesai" : "Disposisi berjalan") +
                    "\n" + tugas.optString("judul") +
                    "\nUntuk " + tugas.optString("picNama");
            }
            hasil.add(p);
        }
        return hasil;
    }

    /**
     * Trims the input and ignores blank text or a read-only chat. It clears the field at once and
     * sends a non-secret message in the background.
     */
    private void kirimTeks() {
        String teks = isi.getText().toString().trim();
        if (teks.isEmpty() || !bolehKirim) return;
        isi.setText("");
        latar.execute(() -> {
            try {
                JSONObject kirim = new JSONObject();
                kirim.put("isi", teks);
                kirim.put("rahasia", false);
                Klien.kirim("POST", "/api/obrolan/" + Uri.encode(idObrolan) + "/pesan", kirim.toString());
                // If a load is already running, this reload is skipped and the next poll shows the
                // new message.
                runOnUiThread(() -> muat(false));
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show());
            }
        });
    }

    private void pilihBerkas() {
        // Asks for any openable file type through a chooser.
        Intent pilih = new Intent(Intent.ACTION_GET_CONTENT);
        pilih.setType("*/*");
        pilih.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(pilih, "Pilih berkas"), PILIH);
    }

    @Override
    protected void onActivityResult(int kode, int hasil, Intent intent) {
        super.onActivityResult(kode, hasil, intent);
        // Returns early on another request code, a cancelled picker, or a result that has no URI.
        if (kode != PILIH || hasil != RESULT_OK || intent == null || intent.getData() == null) return;
        Uri uri = intent.getData();
        latar.execute(() -> {
            try {
                // Name and MIME type come from the content resolver. The type may be null.
                String nama = namaBerkas(uri);
                String jenis = getContentResolver().getType(uri);
                byte[] bytes;
                try (InputStream masuk = getContentResolver().openInputStream(uri)) {
                    // A `Galat` is thrown here so that the readable message reaches the toast.
                    if (masuk == null) throw new Klien.Galat(400, "Berkas tidak terbaca.");
                    ByteArrayOutputStream tampung = new ByteArrayOutputStream();
                    byte[] buah = new byte[8192];
                    int besar;
                    int total = 0;
                    // Reads in 8 KB chunks while counting bytes. A file 1 byte over the limit
                    // fails on the chunk that crosses it, before that chunk is buffered.
                    while ((besar = masuk.read(buah)) >= 0) {
                        total += besar;
                        if (total > BATAS) throw new Klien.Galat(400, "Berkas melebihi 40 MB.");
                        tampung.write(buah, 0, besar);
                    }
                    bytes = tampung.toByteArray();
                }
                // The file goes to the same message endpoint as text, and a reload follows.
                Klien.unggah("/api/obrolan/" + Uri.encode(idObrolan) + "/pesan", nama, jenis, bytes);
                runOnUiThread(() -> muat(false));
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * Reads the provider's display name. It falls back to "berkas" when the cursor is null, has no
     * row or no name column, or the query throws.
     */
    private String namaBerkas(Uri uri) {
        try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int kolom = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (kolom >= 0) return c.getString(kolom);
            }
        } catch (Exception ignored) {
        }
        return "berkas";
    }

    /**
     * Keeps only the part after the last slash or backslash, so "a/b\\c.pdf" becomes "c.pdf".
     * Null, empty, "." and ".." become "berkas".
     */
    private static String namaUnduhan(String nama) {
        String dasar = nama == null ? "" : nama;
        dasar = dasar.substring(Math.max(dasar.lastIndexOf('/'), dasar.lastIndexOf('\\')) + 1);
        if (dasar.isEmpty() || dasar.equals(".") || dasar.equals("..")) return "berkas";
        return dasar;
    }

    /**
     * On API 28 and lower without write permission, it stores the message and asks for permission.
     * `onRequestPermissionsResult` retries it. Otherwise it queues a download into the public
     * Downloads folder with a completion notification.
     */
    private void unduh(Pesan pesan) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            unduhanTunda = pesan;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 28);
            return;
        }
        DownloadManager unduh = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // Does nothing when the download service is missing or the message has no file id.
        if (unduh == null || pesan.berkasId == null) return;
        DownloadManager.Request unduhan = new DownloadManager.Request(
            Uri.parse(Klien.ASAL + "/api/berkas/" + Uri.encode(pesan.berkasId)));
        // Sends the cookie string from `Klien` with the request, and skips the header when that
        // string is empty.
        String kue = Klien.kue();
        if (!kue.isEmpty()) unduhan.addRequestHeader("Cookie", kue);
        unduhan.setTitle(pesan.berkasNama);
        unduhan.setNotificationVisibility(
            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        unduhan.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
            namaUnduhan(pesan.berkasNama));
        unduh.enqueue(unduhan);
        Toast.makeText(this, "Mengunduh " + pesan.berkasNama, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int kode, String[] izin, int[] hasil) {
        super.onRequestPermissionsResult(kode, izin, hasil);
        // The request code must be 28 and the first permission granted. The pending message is
        // cleared before the retry, so it is only tried once.
        if (kode == 28 && unduhanTunda != null && hasil.length > 0 &&
                hasil[0] == PackageManager.PERMISSION_GRANTED) {
            Pesan tunda = unduhanTunda;
            unduhanTunda = null;
            unduh(tunda);
        }
    }

    @Override
    protected void onDestroy() {
        detik.removeCallbacks(segar);
        // Stops the poll timer and shuts the executor so queued background work does not run after
        // the screen is gone.
        latar.shutdownNow();
        super.onDestroy();
    }

    /**
     * Builds one row per `Pesan`. Day headers and grouping also depend on the message before it.
     */
    private final class Adaptor extends RecyclerView.Adapter<Adaptor.Baris> {
        @Override
        public Baris onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_pesan, parent, false);
            return new Baris(view);
        }

        @Override
        public void onBindViewHolder(Baris baris, int posisi) {
            Pesan pesan = data.get(posisi);
            Pesan sebelumnya = posisi > 0 ? data.get(posisi - 1) : null;
            boolean sistem = "sistem".equals(pesan.jenis);
            // A day header appears on the first row and wherever `hariKunci` changes from the
            // previous message.
            boolean hariBaru = sebelumnya == null || !pesan.hariKunci.equals(sebelumnya.hariKunci);
            // Consecutive messages from the same sender on the same day are grouped together.
            boolean sambung = !hariBaru && sebelumnya != null && !"sistem".equals(sebelumnya.jenis) &&
                pesan.pengirimId.equals(sebelumnya.pengirimId) && !sistem;
            baris.hari.setVisibility(hariBaru ? View.VISIBLE : View.GONE);
            baris.hari.setText(pesan.hariLabel);
            // Grouped rows get 1 dp top padding and others 4 dp, so runs from one sender sit
            // closer together.
            baris.itemView.setPadding(baris.itemView.getPaddingLeft(),
                dp(sambung ? 1 : 4), baris.itemView.getPaddingRight(), dp(1));
            // Bubble text is capped at 82% of the screen width. A 1080 px screen gives
            // round(885.6) = 886 px.
            int lebar = Math.round(getResources().getDisplayMetrics().widthPixels * 0.82f);
            baris.isi.setMaxWidth(lebar);

            LinearLayout.LayoutParams posisiGelembung = (LinearLayout.LayoutParams)
                baris.gelembung.getLayoutParams();
            // System messages are centred and smaller, and show no name and no time line.
            if (sistem) {
                posisiGelembung.gravity = Gravity.CENTER_HORIZONTAL;
                baris.gelembung.setBackgroundResource(R.drawable.bg_sistem);
                baris.nama.setVisibility(View.GONE);
                baris.isi.setTextColor(getColor(R.color.lembut));
                baris.isi.setTextSize(13);
                baris.isi.setGravity(Gravity.CENTER);
                baris.meta.setVisibility(View.GONE);
            } else {
                baris.isi.setTextSize(15.5f);
                baris.isi.setGravity(Gravity.START);
                baris.meta.setVisibility(View.VISIBLE);
                int warnaTeks = getColor(pesan.milik ? R.color.gading : R.color.teks);
                if (pesan.milik) {
                    posisiGelembung.gravity = Gravity.END;
                    baris.gelembung.setBackgroundResource(R.drawable.bg_saya);
                    baris.nama.setVisibility(View.GONE);
                } else {
                    posisiGelembung.gravity = Gravity.START;
                    baris.gelembung.setBackgroundResource(R.drawable.bg_lawan);
                    // The sender name is hidden on grouped follow-up rows and in private chats,
                    // where every incoming message comes from the partner.
                    baris.nama.setVisibility(sambung || data.size() <= 0 ||
                        "pribadi".equals(jenisUtas) ? View.GONE : View.VISIBLE);
                    baris.nama.setText(pesan.nama);
                    baris.nama.setTextColor(warna(pesan.warna));
                }
                baris.isi.setTextColor(warnaTeks);
                baris.isi.setLinkTextColor(getColor(pesan.milik ? R.color.emas_terang : R.color.hutan_muda));
                baris.meta.setTextColor(warnaTeks);
                baris.berkas.setTextColor(warnaTeks);
                baris.balasan.setTextColor(warnaTeks);
                baris.tugas.setTextColor(warnaTeks);
                // `mutate` gives this row its own drawable state, so the tint does not spread to
                // other rows using the same icon.
                Drawable ikon = getDrawable(R.drawable.ic_berkas);
                if (ikon != null) {
                    ikon = ikon.mutate();
                    ikon.setTintList(ColorStateList.valueOf(
                        getColor(pesan.milik ? R.color.emas_terang : R.color.emas_dalam)));
                    ikon.setBounds(0, 0, dp(26), dp(26));
                    baris.berkas.setCompoundDrawablesRelative(ikon, null, null, null);
                }
            }
            // Gravity and background are set on every bind because recycled rows keep the values
            // from their last message.
            baris.gelembung.setLayoutParams(posisiGelembung);

            String teks = pesan.isi == null ? "" : pesan.isi;
            // Text that only repeats the file name is hidden, leaving just the file row.
            if (pesan.berkasNama != null && teks.equals(pesan.berkasNama)) teks = "";
            baris.isi.setText(teks);
            baris.isi.setVisibility(teks.isEmpty() ? View.GONE : View.VISIBLE);
            baris.tugas.setVisibility(pesan.tugas != null && !sistem ? View.VISIBLE : View.GONE);
            baris.tugas.setText(pesan.tugas);
            if (pesan.balasan != null && !sistem) {
                baris.balasan.setVisibility(View.VISIBLE);
                baris.balasan.setText(pesan.balasan);
            } else {
                baris.balasan.setVisibility(View.GONE);
            }
            // Visibility and click listener are set in both branches so a recycled row never keeps
            // another message's download action.
            if (pesan.berkasId != null && !pesan.berkasId.isEmpty()) {
                baris.berkas.setVisibility(View.VISIBLE);
                baris.berkas.setText(pesan.berkasNama);
                baris.berkas.setOnClickListener(v -> unduh(pesan));
            } else {
                baris.berkas.setVisibility(View.GONE);
                baris.berkas.setOnClickListener(null);
            }
            // Secret messages prefix "Rahasia" to the time. Own messages with recipients add one
            // tick, or two once read.
            String meta = pesan.rahasia ? "Rahasia  " + pesan.waktu : pesan.waktu;
            if (pesan.milik && pesan.penerima > 0) {
                meta += pesan.dibaca ? "  ✓✓" : "  ✓";
            }
            baris.meta.setText(meta);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Looks up each row's child views once when the row is inflated, for reuse across binds.
         */
        final class Baris extends RecyclerView.ViewHolder {
            final LinearLayout gelembung;
            final TextView hari;
            final TextView nama;
            final TextView balasan;
            final TextView isi;
            final TextView berkas;
            final TextView tugas;
            final TextView meta;

            Baris(View item) {
                super(item);
                gelembung = item.findViewById(R.id.gelembung);
                hari = item.findViewById(R.id.hari);
                nama = item.findViewById(R.id.nama);
                balasan = item.findViewById(R.id.balasan);
                isi = item.findViewById(R.id.isi);
                berkas = item.findViewById(R.id.berkas);
                tugas = item.findViewById(R.id.tugas);
                meta = item.findViewById(R.id.meta);
            }
        }
    }

    /**
     * Parses a colour string such as "#0F5A4A". Any parse failure falls back to the `hutan_muda`
     * colour.
     */
    private int warna(String hex) {
        try {
            return Color.parseColor(hex);
        } catch (Exception e) {
            return getColor(R.color.hutan_muda);
        }
    }

    /**
     * Converts dp to pixels and rounds. At density 2.75, dp(4) gives 11 px.
     */
    private int dp(float nilai) {
        return Math.round(nilai * getResources().getDisplayMetrics().density);
    }
}
