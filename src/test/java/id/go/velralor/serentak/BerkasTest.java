/*
 * Tests BerkasActivity, which is opened with the extras jalur, nama and mime, after signing in to
 * the stub server and copying the session into the WebView. A PDF is fetched once and shown as
 * page images with a download button. ZoomFrame zooms on a double tap and keeps panning within
 * bounds, also when one of two fingers lifts. Other types are handed to another app through a
 * FileProvider content URI, and paths outside /api/berkas/ are refused before any request is made.
 */
package id.go.velralor.serentak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Job 6: the file viewer, as the web app's bukaBerkas opens it. */
@RunWith(RobolectricTestRunner.class)
public class BerkasTest extends DenganPeladen {
    @Before
    public void siap() throws Exception {
        Peladen.masuk("198503122010011002", "rahasia123");
        Klien.salinKeWebView();
        // FileProvider keeps each authority's roots in a static cache, but each test has its own data dir
        java.lang.reflect.Field akar = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        akar.setAccessible(true);
        ((java.util.Map<?, ?>) akar.get(null)).clear();
    }

    private static BerkasActivity buka(String jalur, String nama, String mime) {
        // setup() takes the activity through create, start and resume. mime may be null, as in
        // jalurLainDitolak.
        return Robolectric.buildActivity(BerkasActivity.class, new Intent()
                .putExtra("jalur", jalur).putExtra("nama", nama).putExtra("mime", mime)).setup().get();
    }

    @Test
    public void pdfHalamanDemiHalamanLaluUnduh() throws Exception {
        // The count is read before opening, so the check below proves that showing both pages took
        // exactly one fetch.
        int ambil = Peladen.hitung("GET /api/berkas/b1 200");
        BerkasActivity a = buka("/api/berkas/b1", "Nota Dinas.pdf", "application/pdf");
        View akar = a.getWindow().getDecorView();
        RecyclerView halaman = Peladen.cari(akar, RecyclerView.class);
        // The rows are cast to ImageView, and a non-null drawable on the first one means a page
        // has actually been rendered, not just counted by the adapter.
        Peladen.tunggu(() -> halaman.getAdapter() != null && halaman.getAdapter().getItemCount() == 2
                && halaman.getChildCount() > 0 && ((ImageView) halaman.getChildAt(0)).getDrawable() != null);
        assertTrue(Peladen.teks(akar).contains("2 halaman · cubit untuk memperbesar"));
        assertEquals(ambil + 1, Peladen.hitung("GET /api/berkas/b1 200"));
        // The download button is found among the touchable views by its content description, and
        // every view that matches is clicked.
        for (View v : akar.getTouchables()) {
            if ("Unduh ke folder Unduhan".contentEquals(v.getContentDescription())) v.performClick();
        }
        // The shadow DownloadManager records each enqueued request, so a count of 1 means the
        // click enqueued exactly one download.
        ShadowDownloadManager unduh = shadowOf(RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class));
        assertEquals(1, unduh.getRequestCount());
        assertEquals("Mengunduh ke Unduhan/Serentak", ShadowToast.getTextOfLatestToast());
    }

    private static void sentuh(View v, int aksi, float x, float y, long waktu) {
        // Down time and event time are both waktu, and metaState is 0; the event is recycled once
        // it has been dispatched.
        MotionEvent e = MotionEvent.obtain(waktu, waktu, aksi, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Two fingers on one line, the first at x0 and the second at x1. */
    private static void sentuhDua(View v, int aksi, float x0, float x1, float y, long waktu) {
        MotionEvent.PointerProperties[] jari = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] letak = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            jari[i] = new MotionEvent.PointerProperties();
            jari[i].id = i;
            letak[i] = new MotionEvent.PointerCoords();
            letak[i].x = i == 0 ? x0 : x1;
            letak[i].y = y;
        }
        // Pointer count 2 with metaState, buttonState, deviceId, edgeFlags, source and flags all
        // 0, and x and y precision 1.
        MotionEvent e = MotionEvent.obtain(waktu, waktu, aksi, 2, jari, letak, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void ketukGandaMemperbesarLaluGeserTerbatas() throws Exception {
        BerkasActivity a = buka("/api/berkas/b1", "Nota Dinas.pdf", "application/pdf");
        ZoomFrame bingkai = Peladen.cari(a.getWindow().getDecorView(), ZoomFrame.class);
        RecyclerView halaman = Peladen.cari(bingkai, RecyclerView.class);
        Peladen.tunggu(() -> halaman.getChildCount() > 0);
        float x = bingkai.getWidth() / 2f, y = bingkai.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart at the frame's centre make a double tap; the assertion expects a
        // scale of 2.5.
        sentuh(bingkai, MotionEvent.ACTION_DOWN, x, y, t);
        sentuh(bingkai, MotionEvent.ACTION_UP, x, y, t + 50);
        sentuh(bingkai, MotionEvent.ACTION_DOWN, x, y, t + 150);
        sentuh(bingkai, MotionEvent.ACTION_UP, x, y, t + 200);
        assertEquals(2.5f, halaman.getScaleX(), 0.001f);
        // A view scaled 2.5 times about the frame's centre overhangs each edge by (2.5 − 1) ×
        // width / 2, which is this 1.5 × width / 2 limit.
        float batas = 1.5f * bingkai.getWidth() / 2f;
        sentuh(bingkai, MotionEvent.ACTION_DOWN, x, y, t + 1000);
        sentuh(bingkai, MotionEvent.ACTION_MOVE, x - 60, y, t + 1010);
        sentuh(bingkai, MotionEvent.ACTION_MOVE, x - 100, y, t + 1020);
        // Only the 40 px between the two moves is applied, so the first 60 px of the drag leaves
        // the page where it is.
        assertEquals(-40f, halaman.getTranslationX(), 0.001f);
        sentuh(bingkai, MotionEvent.ACTION_MOVE, x - 100 - 4 * batas, y, t + 1030);
        // A drag four limits further is clamped to −batas instead of running past the edge.
        assertEquals(-batas, halaman.getTranslationX(), 0.001f);
        sentuh(bingkai, MotionEvent.ACTION_UP, x, y, t + 1040);
        // two fingers down, the first lifts, the second drags on by 10
        sentuh(bingkai, MotionEvent.ACTION_DOWN, x - 50, y, t + 2000);
        // Pointer index 1 is packed into the action bits, so this is the second finger going down
        // at x + 50.
        sentuhDua(bingkai, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 50, x + 50, y, t + 2010);
        // With no index bits, the pointer index is 0, so the finger at x − 50 lifts.
        sentuhDua(bingkai, MotionEvent.ACTION_POINTER_UP, x - 50, x + 50, y, t + 2020);
        sentuh(bingkai, MotionEvent.ACTION_MOVE, x + 60, y, t + 2030);
        // The drag goes on from the remaining finger at x + 50, so moving it to x + 60 adds 10.
        // Measuring from the lifted finger at x − 50 would have added 110.
        assertEquals(-batas + 10, halaman.getTranslationX(), 0.001f);
        sentuh(bingkai, MotionEvent.ACTION_UP, x + 60, y, t + 2040);
    }

    @Test
    public void jenisLainLewatFileProvider() throws Exception {
        BerkasActivity a = buka("/api/berkas/b2", "catatan.txt", "text/plain");
        // The activity finishes once it has handed the file on, so the test waits for that before
        // reading the started intent.
        Peladen.tunggu(a::isFinishing);
        Intent lihat = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, lihat.getAction());
        assertEquals("text/plain", lihat.getType());
        // The URI path joins the id from jalur (b2) and the file name with a hyphen, under the
        // berkas root of the package's .berkas authority.
        assertEquals("content://id.go.velralor.serentak.berkas/berkas/b2-catatan.txt", lihat.getData().toString());
    }

    @Test
    public void jalurLainDitolak() throws Exception {
        int sebelum = Peladen.hitung("/api/berkas/");
        // An absolute URL on the app's own origin is refused just as a chat path is. Both screens
        // finish during setup, and the request count before and after stays the same.
        assertTrue(buka(Klien.ASAL + "/api/berkas/b1", "x.pdf", null).isFinishing());
        assertTrue(buka("/api/obrolan/t101", "x.pdf", null).isFinishing());
        assertEquals(sebelum, Peladen.hitung("/api/berkas/"));
    }
}
