/*
 * Stand-in for Android's PdfRenderer on the host here, Robolectric: the framework's renderer is
 * native (pdfium) and does not run on the JVM. This shadow reads the page count and each page's
 * MediaBox from the file's own page objects, refuses a file with no pages as the real one refuses
 * a broken PDF, and renders each page as a plain white sheet. Registered in robolectric.properties.
 */
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class PdfRendererPengganti {
    private static final Pattern HALAMAN = Pattern.compile("/Type\\s*/Page(?!s)[^>]*?/MediaBox\\s*\\[\\s*"
            + "([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]", Pattern.DOTALL);

    @RealObject private PdfRenderer asli;
    private final List<int[]> ukuran = new ArrayList<>();
    private boolean tertutup;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor masukan) throws IOException {
        String isi;
        try (FileInputStream baca = new FileInputStream(masukan.getFileDescriptor())) {
            isi = new String(baca.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        Matcher m = HALAMAN.matcher(isi);
        while (isi.startsWith("%PDF") && m.find()) {
            ukuran.add(new int[]{
                Math.round(Float.parseFloat(m.group(3)) - Float.parseFloat(m.group(1))),
                Math.round(Float.parseFloat(m.group(4)) - Float.parseFloat(m.group(2)))});
        }
        if (ukuran.isEmpty()) throw new IOException("file not in PDF format or corrupted");
    }

    @Implementation
    protected int getPageCount() {
        return ukuran.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int indeks) {
        if (tertutup) throw new IllegalStateException("Already closed");
        if (indeks < 0 || indeks >= ukuran.size()) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, asli), ClassParameter.from(int.class, indeks));
    }

    @Implementation
    protected void close() {
        tertutup = true;
    }

    /** One page: its size in points, painted white. */
    @Implements(PdfRenderer.Page.class)
    public static class Halaman {
        private int[] ukuran;
        private int indeks;

        @Implementation
        protected void __constructor__(PdfRenderer dokumen, int indeks) {
            this.indeks = indeks;
            ukuran = ((PdfRendererPengganti) Shadow.extract(dokumen)).ukuran.get(indeks);
        }

        @Implementation
        protected int getIndex() {
            return indeks;
        }

        @Implementation
        protected int getWidth() {
            return ukuran[0];
        }

        @Implementation
        protected int getHeight() {
            return ukuran[1];
        }

        @Implementation
        protected void render(Bitmap tujuan, Rect bidang, Matrix ubah, int mode) {
            tujuan.eraseColor(Color.WHITE);
        }

        @Implementation
        protected void close() {
        }
    }
}
