package id.go.velralor.serentak;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The time and initials rules that the chat list and chat screen show. */
@RunWith(RobolectricTestRunner.class)
public class TampilTest {
    private static String iso(long waktu) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(waktu));
    }

    @Test
    public void waktuDalamWibDanBahasaIndonesia() {
        assertEquals("00.05", Tampil.jamSaja("2026-01-01T17:05:00.000Z"));
        assertEquals("20260102", Tampil.kunciHari("2026-01-01T17:05:00Z"));
        assertEquals("2 Januari 2026", Tampil.labelHari("2026-01-01T17:05:00Z"));
        assertEquals("2 Jan", Tampil.jam("2026-01-01T17:05:00Z"));
        assertEquals("Hari ini", Tampil.labelHari(iso(System.currentTimeMillis())));
        assertEquals("Kemarin", Tampil.labelHari(iso(System.currentTimeMillis() - 86_400_000L)));
        assertEquals(Tampil.jamSaja(iso(System.currentTimeMillis())), Tampil.jam(iso(System.currentTimeMillis())));
        assertEquals("", Tampil.jam("kemarin sore"));
        assertEquals("", Tampil.labelHari(null));
    }

    @Test
    public void inisial() {
        assertEquals("SR", Tampil.inisial("  Siti  Rahmawati Putri", null));
        assertEquals("BU", Tampil.inisial("budi", ""));
        assertEquals("AB", Tampil.inisial("Siti", "AB"));
        assertEquals("S", Tampil.inisial(" ", null));
    }
}
