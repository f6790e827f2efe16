/*
 * Shows one message attachment whose path starts with /api/berkas/. The file is fetched on a
 * background thread with the server's session cookie and cached under the app cache directory. A
 * PDF is then rendered page by page into a zoomable list, and any other type is handed to another
 * app. The single-thread executor kerja does the download, every PdfRenderer page render and the
 * final close, so the renderer is never used from two threads. Results go back to the views
 * through the main-thread handler utama. The volatile flag selesai, set in onDestroy, stops the
 * download loop, page rendering and tampilkan.
 */
package id.go.velralor.serentak;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Penampil berkas pesan di dalam app: PDF dirender per halaman dengan PdfRenderer,
 * berkas lain diteruskan ke aplikasi lain. Berkas diambil dengan cookie sesi dan
 * disimpan sementara di cache.
 */
public class BerkasActivity extends Activity {

    /**
     * Intent extra keys. If the jalur extra is missing or lacks the /api/berkas/ prefix, onCreate
     * finishes at once. The nama extra is sanitized, and an empty mime extra is filled from the
     * response's Content-Type.
     */
    static final String EKSTRA_JALUR = "jalur";
    static final String EKSTRA_NAMA = "nama";
    static final String EKSTRA_MIME = "mime";

    /**
     * Set only on the worker thread, after the file is complete on disk; bukaDenganLain treats
     * null as a fetch still in progress.
     */
    private File berkas;
    private String jalur, nama, mime;
    private TextView judul, keterangan;
    private ProgressBar putar;
    private ZoomFrame bingkai;
    private RecyclerView daftar;
    /**
     * Bitmap width in pixels used for every rendered page, whatever the view width.
     */
    private int lebarHalaman;
    /**
     * Rendered pages keyed by zero-based page index, with sizes counted in kilobytes.
     */
    private LruCache<Integer, Bitmap> simpanan;
    /**
     * One thread gives FIFO order, so the close queued in onDestroy runs after every render
     * already queued.
     */
    private final ExecutorService kerja = Executors.newSingleThreadExecutor();
    private final Handler utama = new Handler(Looper.getMainLooper());
    private PdfRenderer pembaca;
    private ParcelFileDescriptor deskriptor;
    /**
     * Written on the main thread in onDestroy and read on the worker, hence volatile.
     */
    private volatile boolean selesai;

    @Override
    protected void onCreate(Bundle simpan) {
        super.onCreate(simpan);
        jalur = getIntent().getStringExtra(EKSTRA_JALUR);
        nama = aman(getIntent().getStringExtra(EKSTRA_NAMA));
        mime = getIntent().getStringExtra(EKSTRA_MIME);
        // Hanya berkas pesan yang diizinkan masuk penampil bawaan.
        if (jalur == null || !jalur.startsWith("/api/berkas/")) {
            finish();
            return;
        }
        // Twice the screen width, capped at 2200: a 1080-pixel screen gives 2160, a 1440-pixel
        // screen gives 2200.
        lebarHalaman = Math.min(getResources().getDisplayMetrics().widthPixels * 2, 2200);
        // One eighth of the maximum heap, in KB: a 256 MB heap gives 262144 / 8 = 32768 KB.
        int kapasitas = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        simpanan = new LruCache<Integer, Bitmap>(kapasitas) {
            @Override
            protected int sizeOf(Integer kunci, Bitmap gambar) {
                // Must use the same KB unit as the capacity; a 2160 by 3057 ARGB_8888 page counts
                // as 26,412,480 / 1024 = 25793 KB, so only one such page fits in 32768 KB.
                return gambar.getByteCount() / 1024;
            }
        };
        // The views must exist before ambil starts, because both its success and failure callbacks
        // touch putar and keterangan.
        setContentView(bangunLayar());
        ambil();
    }

    private static String aman(String dasar) {
        // Replaces backslash, slash, colon, star, question mark, double quote, angle brackets,
        // pipe and control characters with underscores, then trims; "a/b:c.pdf" becomes
        // "a_b_c.pdf". The result is used as a cache file name and as a Downloads file name.
        String n = dasar == null ? "berkas" : dasar.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        // Null, blank or fully trimmed input falls back to "berkas".
        return n.isEmpty() ? "berkas" : n;
    }

    private int dp(float nilai) {
        // Converts dp to pixels with rounding; at density 2.75, dp(8) is 22.
        return Math.round(nilai * getResources().getDisplayMetrics().density);
    }

    /**
     * A top bar holds back, the title and status, open-with and download; below it a FrameLayout
     * stacks the ZoomFrame-wrapped page list under a centered spinner.
     */
    private View bangunLayar() {
        LinearLayout kolom = new LinearLayout(this);
        kolom.setOrientation(LinearLayout.VERTICAL);
        kolom.setBackgroundColor(Color.parseColor("#2B2F2E"));

        LinearLayout palang = new LinearLayout(this);
        palang.setOrientation(LinearLayout.HORIZONTAL);
        palang.setGravity(Gravity.CENTER_VERTICAL);
        palang.setBackgroundColor(getColor(R.color.hutan));
        palang.setPadding(dp(4), dp(6), dp(4), dp(6));

        palang.addView(tombol(R.drawable.ic_kembali_putih, "Kembali", lihat -> finish()));

        LinearLayout teks = new LinearLayout(this);
        teks.setOrientation(LinearLayout.VERTICAL);
        judul = new TextView(this);
        judul.setText(nama);
        judul.setTextColor(Color.WHITE);
        judul.setTextSize(16);
        judul.setSingleLine(true);
        judul.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        keterangan = new TextView(this);
        keterangan.setTextColor(0xCCFFFFFF);
        keterangan.setTextSize(12);
        keterangan.setText("Membuka...");
        teks.addView(judul);
        teks.addView(keterangan);
        // Zero width with weight 1 lets the text column take all space left between the buttons.
        palang.addView(teks, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        palang.addView(tombol(R.drawable.ic_teruskan_putih, "Buka dengan aplikasi lain",
                lihat -> bukaDenganLain(true)));
        palang.addView(tombol(R.drawable.ic_unduh_putih, "Unduh ke folder Unduhan", lihat -> unduh()));
        kolom.addView(palang, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout tengah = new FrameLayout(this);
        daftar = new RecyclerView(this);
        daftar.setLayoutManager(new LinearLayoutManager(this));
        daftar.setPadding(0, dp(8), 0, dp(8));
        // Pages can scroll into the top and bottom padding instead of being clipped at it.
        daftar.setClipToPadding(false);
        bingkai = new ZoomFrame(this);
        bingkai.addView(daftar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        tengah.addView(bingkai, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        putar = new ProgressBar(this);
        tengah.addView(putar, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER));
        // Zero height with weight 1 makes the page area fill everything below the bar.
        kolom.addView(tengah, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return kolom;
    }

    private ImageButton tombol(int ikon, String deskripsi, View.OnClickListener aksi) {
        ImageButton b = new ImageButton(this);
        b.setImageResource(ikon);
        b.setBackgroundColor(Color.TRANSPARENT);
        b.setContentDescription(deskripsi);
        b.setPadding(dp(12), dp(12), dp(12), dp(12));
        b.setOnClickListener(aksi);
        return b;
    }

    private void ambil() {
        kerja.execute(() -> {
            try {
                File akar = new File(getCacheDir(), "berkas");
                if (!akar.exists() && !akar.mkdirs()) {
                    throw new IllegalStateException("cache");
                }
                File[] tua = akar.listFiles();
                if (tua != null) {
                    // Files older than 7 days (604,800,000 ms), including leftover .part files,
                    // are deleted on each open.
                    long batas = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000;
                    for (File t : tua) {
                        if (t.lastModified() < batas) {
                            t.delete();
                        }
                    }
                }
                // Keeps only letters, digits, underscore and hyphen of the path after the prefix:
                // "/api/berkas/ab12?x=1" becomes "ab12x1". The same path and name therefore reuse
                // one cached copy.
                String kunci = jalur.substring("/api/berkas/".length()).replaceAll("[^A-Za-z0-9_-]", "");
                File tersimpan = new File(akar, kunci + "-" + nama);
                // A zero-length file counts as absent and is downloaded again.
                if (tersimpan.exists() && tersimpan.length() > 0) {
                    berkas = tersimpan;
                } else {
                    // Taken from the WebView cookie store so this request carries the same session
                    // as the web pages.
                    String cookie = CookieManager.getInstance().getCookie(Klien.ASAL);
                    OkHttpClient klien = new OkHttpClient.Builder()
                            .callTimeout(120, TimeUnit.SECONDS)
                            .build();
                    Request.Builder permintaan = new Request.Builder().url(Klien.ASAL + jalur);
                    if (cookie != null) {
                        permintaan.header("Cookie", cookie);
                    }
                    try (Response balas = klien.newCall(permintaan.build()).execute()) {
                        if (!balas.isSuccessful() || balas.body() == null) {
                            throw new IllegalStateException("HTTP " + balas.code());
                        }
                        // A mime type passed by the caller wins; otherwise Content-Type is used,
                        // defaulting to application/octet-stream.
                        if (mime == null || mime.isEmpty()) {
                            mime = balas.header("Content-Type", "application/octet-stream");
                        }
                        // Unduh ke file sementara dulu agar berkas setengah jadi tidak tercatat.
                        File sementara = new File(akar, tersimpan.getName() + ".part");
                        try (InputStream masuk = balas.body().byteStream();
                             OutputStream keluar = new FileOutputStream(sementara)) {
                            byte[] penyangga = new byte[65536];
                            int dibaca;
                            // read returns -1 at end of stream, which the greater-than-zero test
                            // ends on.
                            while ((dibaca = masuk.read(penyangga)) > 0) {
                                if (selesai) {
                                    // Stopping here leaves the .part file for the age sweep and
                                    // posts nothing to the screen.
                                    return;
                                }
                                keluar.write(penyangga, 0, dibaca);
                            }
                        }
                        // The rename runs only after both streams are closed, so the cache name
                        // only ever holds a whole file.
                        if (!sementara.renameTo(tersimpan)) {
                            throw new IllegalStateException("simpan");
                        }
                        berkas = tersimpan;
                    }
                }
                // Display must run on the main thread because it touches views.
                utama.post(this::tampilkan);
            } catch (Exception ex) {
                // Every failure (cache directory, HTTP status, I/O, rename) ends in the same
                // message and spinner removal.
                utama.post(() -> {
                    putar.setVisibility(ViewGroup.GONE);
                    keterangan.setText("Berkas gagal dibuka. Periksa koneksi internet.");
                    Toast.makeText(this, "Berkas gagal dibuka.", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private boolean pdf() {
        // PDF if the mime type contains "pdf" or the name ends with ".pdf" in any letter case.
        return (mime != null && mime.contains("pdf")) || nama.toLowerCase().endsWith(".pdf");
    }

    private void tampilkan() {
        if (selesai) {
            return;
        }
        if (!pdf()) {
            // Berkas non-PDF diserahkan ke aplikasi lain; kalau gagal,
            // layar tetap terbuka dengan keterangan.
            putar.setVisibility(ViewGroup.GONE);
            keterangan.setText("Pilih aplikasi untuk membuka berkas ini");
            // Finishes only when an app was started; on false the screen stays open with the
            // message bukaDenganLain set.
            if (bukaDenganLain(false)) {
                finish();
            }
            return;
        }
        try {
            // Renderer and descriptor stay open for lazy page rendering and are closed on the
            // worker in onDestroy.
            deskriptor = ParcelFileDescriptor.open(berkas, ParcelFileDescriptor.MODE_READ_ONLY);
            pembaca = new PdfRenderer(deskriptor);
        } catch (Exception ex) {
            putar.setVisibility(ViewGroup.GONE);
            keterangan.setText("PDF tidak dapat ditampilkan di sini.");
            // A file that fails to open as PDF is offered to another app while this screen stays
            // open.
            bukaDenganLain(false);
            return;
        }
        int halaman = pembaca.getPageCount();
        keterangan.setText(halaman + " halaman \u00b7 cubit untuk memperbesar");
        putar.setVisibility(ViewGroup.GONE);
        // Pages are not rendered here; each is rendered on demand when the list binds it.
        daftar.setAdapter(new Halaman(halaman));
    }

    /** Dipanggil di utas kerja saja; PdfRenderer bukan thread-safe. */
    private Bitmap gambarHalaman(int indeks) {
        // Null leaves the bound view blank; it happens after destroy or before the renderer
        // exists.
        if (selesai || pembaca == null) {
            return null;
        }
        Bitmap jadi = simpanan.get(indeks);
        if (jadi != null) {
            return jadi;
        }
        // try-with-resources closes the page before the next one is opened, as PdfRenderer allows
        // only one open page.
        try (PdfRenderer.Page halaman = pembaca.openPage(indeks)) {
            // Keeps the page aspect ratio at the fixed width: a 595 by 842 page at width 2160
            // gives height round(3056.67) = 3057.
            int tinggi = Math.max(1, Math.round(lebarHalaman * (float) halaman.getHeight() / halaman.getWidth()));
            Bitmap kanvas = Bitmap.createBitmap(lebarHalaman, tinggi, Bitmap.Config.ARGB_8888);
            // White fill first, so transparent areas of the page do not show as black.
            kanvas.eraseColor(Color.WHITE);
            halaman.render(kanvas, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            simpanan.put(indeks, kanvas);
            return kanvas;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Adapter with one ImageView per PDF page; bitmaps come from the cache or a worker render.
     */
    private final class Halaman extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int jumlah;

        Halaman(int jumlah) {
            this.jumlah = jumlah;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup induk, int tipe) {
            ImageView tampilan = new ImageView(BerkasActivity.this);
            // With full width and wrapped height, the view takes the bitmap's aspect ratio.
            tampilan.setAdjustViewBounds(true);
            tampilan.setScaleType(ImageView.ScaleType.FIT_CENTER);
            tampilan.setBackgroundColor(Color.WHITE);
            RecyclerView.LayoutParams paramsHalaman = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            paramsHalaman.setMargins(dp(8), dp(6), dp(8), dp(6));
            tampilan.setLayoutParams(paramsHalaman);
            // Gives not-yet-rendered pages room, so the list has height before bitmaps arrive.
            tampilan.setMinimumHeight(dp(200));
            // Empty anonymous subclass because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(tampilan) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder penahan, int posisi) {
            ImageView tampilan = (ImageView) penahan.itemView;
            // Records which page this view shows, checked when an async render finishes.
            tampilan.setTag(posisi);
            Bitmap jadi = simpanan.get(posisi);
            if (jadi != null) {
                tampilan.setImageBitmap(jadi);
                return;
            }
            // Clears a recycled view's previous page while the new one renders.
            tampilan.setImageDrawable(null);
            // Queued behind the download and earlier renders on the single worker, which keeps
            // PdfRenderer access on one thread.
            kerja.execute(() -> {
                Bitmap hasil = gambarHalaman(posisi);
                if (hasil == null) {
                    return;
                }
                utama.post(() -> {
                    // Penahan mungkin sudah dipakai ulang untuk halaman lain.
                    if (Integer.valueOf(posisi).equals(tampilan.getTag())) {
                        tampilan.setImageBitmap(hasil);
                    }
                });
            });
        }

        @Override
        public int getItemCount() {
            return jumlah;
        }
    }

    /**
     * Hands the cached file to another app; pilihan true wraps it in a chooser. Returns true only
     * when startActivity did not throw.
     */
    private boolean bukaDenganLain(boolean pilihan) {
        if (berkas == null) {
            Toast.makeText(this, "Berkas masih diambil...", Toast.LENGTH_SHORT).show();
            return false;
        }
        try {
            // The authority is the package name plus ".berkas" and must match a FileProvider that
            // covers the cache berkas folder.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".berkas", berkas);
            Intent maksud = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, mime == null || mime.isEmpty() ? "*/*" : mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(pilihan ? Intent.createChooser(maksud, "Buka dengan") : maksud);
            return true;
        } catch (ActivityNotFoundException ex) {
            keterangan.setText("Tidak ada aplikasi untuk membuka berkas ini. Ketuk Unduh untuk menyimpannya.");
            return false;
        } catch (Exception ex) {
            Toast.makeText(this, "Berkas tidak dapat dibuka.", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Downloads again through the system DownloadManager with the session cookie, separate from
     * the cache copy, into Downloads/Serentak under the sanitized name.
     */
    private void unduh() {
        try {
            DownloadManager.Request permintaan =
                    new DownloadManager.Request(Uri.parse(Klien.ASAL + jalur));
            String cookie = CookieManager.getInstance().getCookie(Klien.ASAL);
            if (cookie != null) {
                permintaan.addRequestHeader("Cookie", cookie);
            }
            if (mime != null) {
                permintaan.setMimeType(mime);
            }
            permintaan.setTitle(nama);
            permintaan.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            permintaan.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                    "Serentak/" + nama);
            getSystemService(DownloadManager.class).enqueue(permintaan);
            Toast.makeText(this, "Mengunduh ke Unduhan/Serentak", Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            Toast.makeText(this, "Berkas gagal diunduh.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Set first, so running renders and a pending tampilkan return early.
        selesai = true;
        kerja.execute(() -> {
            try {
                if (pembaca != null) {
                    pembaca.close();
                }
                if (deskriptor != null) {
                    deskriptor.close();
                }
            } catch (Exception ignored) {
            }
        });
        // shutdown still runs the queued close task but refuses new work.
        kerja.shutdown();
        if (simpanan != null) {
            // Null if onCreate finished early on a bad path.
            simpanan.evictAll();
        }
        super.onDestroy();
    }
}
