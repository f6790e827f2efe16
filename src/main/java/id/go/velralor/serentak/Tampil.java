/*
 * Turns UTC ISO-8601 timestamps into Indonesian-language text in Jakarta time for the chat list
 * and chat screen, and builds initials for avatars. Every timestamp method first parses through
 * baca and returns an empty string when that yields null, so a missing or unreadable time shows as
 * blank. Each call builds new formatters through pola, so no SimpleDateFormat instance is ever
 * shared between calls.
 */
package id.go.velralor.serentak;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class Tampil {

    private Tampil() {}

    /**
     * Jam ringkas untuk daftar percakapan: jam saja bila hari ini,
     * selain itu tanggal pendek. Format Indonesia, zona waktu WIB.
     */
    static String jam(String iso) {
        Date tanggal = baca(iso);
        if (tanggal == null) return "";

        SimpleDateFormat polaHari = pola("yyyyMMdd");
        SimpleDateFormat polaJam = pola("HH.mm");

        // Today is decided by comparing Jakarta calendar-day keys, not by a 24-hour window: a
        // message from 23.50 yesterday shows a date, even if it is only minutes old.
        if (polaHari.format(tanggal).equals(polaHari.format(new Date()))) {
            return polaJam.format(tanggal);
        }
        return pola("d MMM").format(tanggal);
    }

    /** Kunci tanggal kalender (yyyyMMdd, WIB) untuk memisahkan hari pada layar chat. */
    static String kunciHari(String iso) {
        Date tanggal = baca(iso);
        return tanggal == null ? "" : pola("yyyyMMdd").format(tanggal);
    }

    /** Teks batas hari di layar chat: "Hari ini", "Kemarin", atau tanggal lengkap. */
    static String labelHari(String iso) {
        Date tanggal = baca(iso);
        if (tanggal == null) return "";

        SimpleDateFormat polaHari = pola("yyyyMMdd");
        String hari = polaHari.format(tanggal);
        if (hari.equals(polaHari.format(new Date()))) return "Hari ini";
        // Yesterday is now minus exactly 24 hours, turned into a Jakarta day key. Any time that is
        // neither today nor yesterday falls through to the full date.
        if (hari.equals(polaHari.format(new Date(System.currentTimeMillis() - 86_400_000L)))) return "Kemarin";
        return pola("d MMMM yyyy").format(tanggal);
    }

    /** Jam saja (stempel per gelembung chat). */
    static String jamSaja(String iso) {
        Date tanggal = baca(iso);
        return tanggal == null ? "" : pola("HH.mm").format(tanggal);
    }

    /** Inisial untuk avatar bulat. */
    static String inisial(String nama, String singkatan) {
        // An explicit abbreviation always wins. A blank name gives "S". One word gives its first
        // two characters, so "budi" becomes "BU". Two or more words give the first letters of the
        // first two, so "Siti Nur Aisyah" becomes "SN". Trimming before the split prevents an
        // empty leading token.
        if (singkatan != null && !singkatan.isEmpty()) return singkatan;
        if (nama == null || nama.trim().isEmpty()) return "S";
        String[] kata = nama.trim().split("\\s+");
        if (kata.length == 1) return kata[0].substring(0, Math.min(2, kata[0].length())).toUpperCase(Locale.ROOT);
        return ("" + kata[0].charAt(0) + kata[1].charAt(0)).toUpperCase(Locale.ROOT);
    }

    private static Date baca(String iso) {
        if (iso == null || iso.isEmpty()) return null;
        // The millisecond form is tried first and the whole-second form second. The quoted 'Z' is
        // a literal, so only strings ending in Z can match; an offset such as +07:00 fails both
        // patterns and gives null.
        String[] pembaca = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"};
        for (String p : pembaca) {
            try {
                SimpleDateFormat parser = new SimpleDateFormat(p, Locale.US);
                parser.setTimeZone(TimeZone.getTimeZone("UTC"));
                return parser.parse(iso);
            } catch (Exception ignored) {}
        }
        return null;
    }

    private static SimpleDateFormat pola(String p) {
        // The id-ID locale supplies Indonesian month names for "d MMM" and "d MMMM yyyy".
        // Asia/Jakarta makes every output WIB, whatever the device zone.
        SimpleDateFormat hasil = new SimpleDateFormat(p, new Locale("id", "ID"));
        hasil.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
        return hasil;
    }
}
