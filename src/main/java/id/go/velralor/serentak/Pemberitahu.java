/*
 * Posts and manages Android notifications for chat messages and incoming calls, and keeps the push
 * token. Message pushes go through tampil. Call pushes go through tampilPanggilan, which opens
 * PanggilanMasukActivity directly when the app is in the foreground; otherwise it hands the call
 * to Telepon and also posts a full-screen ringing notification through tampilNotifikasiPanggilan.
 * Each call maps to one notification id from nomorPanggilan, so the show, mute and stop paths all
 * find the same entry. hentikanPanggilan records ids in SUDAH_BERAKHIR and every show path refuses
 * those ids, so a late push cannot ring an ended call again.
 */
package id.go.velralor.serentak;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Saluran dan tampilan pemberitahuan untuk Android 8+.
 *
 * <p>Kelas ini membuat dua saluran: satu untuk pesan dan satu untuk dering panggilan.
 */
public final class Pemberitahu {

    private Pemberitahu() {}

    /**
     * Channel id for ordinary messages; bersihkanPesan treats every notification that is not on
     * KANAL_PANGGILAN as clearable.
     */
    public static final String KANAL_PESAN = "pesan";

    /** Kanal khusus dering panggilan: bernada dering sistem dan bergetar. */
    public static final String KANAL_PANGGILAN = "panggilan";

    /** Batas waktu notifikasi panggilan berdering. */
    private static final long DERING_MS = 45_000L;

    /** Nama berkas SharedPreferences untuk token push. */
    private static final String SIMPAN = "serentak-push";

    /** Apakah aplikasi sedang terlihat di latar depan. */
    public static volatile boolean latarDepan;

    /**
     * Id panggilan yang sudah berakhir, agar tidak ditampilkan lagi.
     * Hanya 40 entri terakhir yang disimpan.
     */
    private static final Set<String> SUDAH_BERAKHIR =
            Collections.synchronizedSet(new LinkedHashSet<String>());

    /**
     * Runs before every post, so it must stay repeatable. Creating a channel whose id already
     * exists only updates its name and description, so the sound, vibration and visibility set
     * here apply only when the channel is first created on the device.
     */
    public static void siapkanKanal(Context konteks) {
        NotificationManager nm = konteks.getSystemService(NotificationManager.class);
        if (nm == null) return;

        NotificationChannel pesan = new NotificationChannel(
                KANAL_PESAN, "Pesan dan panggilan", NotificationManager.IMPORTANCE_HIGH);
        pesan.setDescription("Pesan baru, sebutan, dan panggilan masuk di Serentak");
        pesan.enableVibration(true);
        nm.createNotificationChannel(pesan);

        NotificationChannel panggilan = new NotificationChannel(
                KANAL_PANGGILAN, "Panggilan masuk", NotificationManager.IMPORTANCE_HIGH);
        panggilan.setDescription("Dering panggilan suara dan video Serentak");
        panggilan.enableVibration(true);
        // The first value is the delay before vibrating (0 ms); after it, 800 ms of vibration
        // alternate with 600 ms pauses.
        panggilan.setVibrationPattern(new long[]{0, 800, 600, 800, 600});
        // Uses the ringtone sound with ringtone usage, so this channel rings like a phone call
        // rather than playing a message tone.
        panggilan.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        panggilan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(panggilan);
    }

    // ---- Panggilan masuk ----------------------------------------------------------

    /** Id notifikasi untuk satu panggilan. */
    private static int nomorPanggilan(String idPanggilan) {
        // Every call notification and its PendingIntents derive from this hash. The notification
        // uses the value itself, and the request codes add 0 to open, 1 to answer, 2 to reject and
        // 3 for the full-screen intent. The prefix gives a call id a different hash from a thread
        // id with the same text in tampil.
        return ("panggilan:" + idPanggilan).hashCode();
    }

    /**
     * Intent pembuka WebActivity untuk panggilan; kode permintaan dibedakan
     * antara membuka dan menjawab.
     */
    private static PendingIntent bukaPanggilan(
            Context konteks,
            String idPanggilan,
            boolean jawab
    ) {
        Intent buka = new Intent(konteks, WebActivity.class);
        buka.putExtra(WebActivity.EKSTRA_PANGGILAN, idPanggilan);
        buka.putExtra(WebActivity.EKSTRA_JAWAB, jawab);
        buka.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The open and answer intents differ only in extras, which PendingIntent matching ignores,
        // so the +1 request code keeps FLAG_UPDATE_CURRENT from overwriting one with the other.
        return PendingIntent.getActivity(konteks,
                nomorPanggilan(idPanggilan) + (jawab ? 1 : 0), buka,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Records an ended call and trims the set to 40 entries. LinkedHashSet keeps insertion order,
     * so the iterator removes the oldest ids first; re-adding an id that is already present does
     * not move it to the end. The lock is needed because iterating a synchronizedSet is not atomic
     * on its own.
     */
    private static void tandaiBerakhir(String idPanggilan) {
        synchronized (SUDAH_BERAKHIR) {
            SUDAH_BERAKHIR.add(idPanggilan);
            Iterator<String> it = SUDAH_BERAKHIR.iterator();
            while (SUDAH_BERAKHIR.size() > 40 && it.hasNext()) {
                it.next();
                it.remove();
            }
        }
    }

    /** Apakah notifikasi dering untuk panggilan ini masih aktif. */
    static boolean deringNotifikasiAktif(Context konteks, String idPanggilan) {
        if (idPanggilan == null) return false;
        NotificationManager nm =
                konteks.getSystemService(NotificationManager.class);
        if (nm == null) return false;
        // getActiveNotifications lists only this app's notifications, and only the id is compared,
        // so tags are ignored. A failure while listing counts as not active, which lets the caller
        // post anyway.
        try {
            int nomor = nomorPanggilan(idPanggilan);
            for (StatusBarNotification sb : nm.getActiveNotifications()) {
                if (sb.getId() == nomor) return true;
            }
        } catch (RuntimeException ignored) {
        }
        return false;
    }

    /**
     * @param video true bila penerima dipanggil untuk sambungan kamera/video
     */
    public static void tampilPanggilan(Context konteks, String idPanggilan, String judul,
                                       String isi, boolean video) {
        // Drops ids that are empty, already ended, already on screen or already ringing, so
        // duplicate pushes for one call are harmless.
        if (idPanggilan == null || idPanggilan.isEmpty()) return;
        if (SUDAH_BERAKHIR.contains(idPanggilan)) return;
        if (PanggilanMasukActivity.sedangTampil(idPanggilan)) return;
        if (deringNotifikasiAktif(konteks, idPanggilan)) return;
        if (judul == null || judul.isEmpty()) judul = "Serentak";
        // Missing text gets a default that depends on the video flag; for example, video=true with
        // a null isi gives "Panggilan video masuk".
        if (isi == null || isi.isEmpty()) isi = video ? "Panggilan video masuk" : "Panggilan suara masuk";

        // In the foreground the call screen opens directly, with no Telecom call and no
        // notification. If opening throws, control falls through to the background path.
        if (latarDepan) {
            try {
                PanggilanMasukActivity.buka(konteks, idPanggilan, judul, video);
                return;
            } catch (RuntimeException ignored) {
                // Lanjutkan ke jalur Telecom dan notifikasi.
            }
        }

        // Both Telecom and the notification are used. When Telecom later asks SambunganSerentak to
        // show its UI, the deringNotifikasiAktif guard stops a second post.
        Telepon.masuk(konteks, idPanggilan, judul, isi, video);
        tampilNotifikasiPanggilan(konteks, idPanggilan, judul, isi, video);
    }

    /** Tampilkan panggilan masuk sebagai notifikasi layar penuh saja. */
    public static void tampilNotifikasiPanggilan(Context konteks, String idPanggilan,
                                                 String judul, String isi, boolean video) {
        // Repeats the checks of tampilPanggilan because the Telecom classes call this method
        // directly. It never touches Telecom, so those callers cannot loop back into a new
        // incoming call.
        if (idPanggilan == null || idPanggilan.isEmpty()) return;
        if (SUDAH_BERAKHIR.contains(idPanggilan)) return;
        if (PanggilanMasukActivity.sedangTampil(idPanggilan)) return;
        if (deringNotifikasiAktif(konteks, idPanggilan)) return;
        if (judul == null || judul.isEmpty()) judul = "Serentak";
        if (isi == null || isi.isEmpty()) isi = video ? "Panggilan video masuk" : "Panggilan suara masuk";
        // On Android 13 and later, without notification permission, nothing is posted here.
        if (!bolehTampil(konteks)) return;
        siapkanKanal(konteks);
        // The same intent serves as the tap target and the full-screen intent, so both open
        // PanggilanMasukActivity.
        PendingIntent fullScreen = PendingIntent.getActivity(konteks,
                nomorPanggilan(idPanggilan) + 3,
                PanggilanMasukActivity.maksud(konteks, idPanggilan, judul, video),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent jawab = bukaPanggilan(konteks, idPanggilan, true);

        PendingIntent tolak = PendingIntent.getBroadcast(konteks,
                nomorPanggilan(idPanggilan) + 2,
                new Intent(konteks, TolakPanggilan.class).putExtra(TolakPanggilan.EKSTRA_ID, idPanggilan),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // setTimeoutAfter removes the notification after DERING_MS (45 s). setOngoing keeps the
        // user from swiping it away in the meantime.
        Notification.Builder bentuk = new Notification.Builder(konteks, KANAL_PANGGILAN)
                .setSmallIcon(video ? R.drawable.ic_video : R.drawable.ic_telepon)
                .setColor(konteks.getColor(R.color.hutan_muda))
                .setContentTitle(judul)
                .setContentText(isi)
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(true)
                .setShowWhen(false)
                .setTimeoutAfter(DERING_MS)
                .setContentIntent(fullScreen)
                .setFullScreenIntent(fullScreen, true);

        // n is set by exactly one branch. If building CallStyle throws, the style is cleared
        // before the plain build so it cannot come back.
        Notification n;
        try {
            // CallStyle exists only from API 31, where it supplies its own decline and answer
            // buttons; older versions get plain actions from bangunTombol.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Person penelepon = new Person.Builder().setName(judul).setImportant(true).build();
                n = bentuk.setStyle(Notification.CallStyle.forIncomingCall(penelepon, tolak, jawab)
                        .setIsVideo(video)).build();
            } else {
                n = bangunTombol(konteks, bentuk, tolak, jawab);
            }
        } catch (RuntimeException ex) {
            // CallStyle gagal; pakai tombol aksi biasa.
            n = bangunTombol(konteks, bentuk.setStyle(null), tolak, jawab);
        }
        // Dering berulang sampai dijawab atau dibatalkan.
        n.flags |= Notification.FLAG_INSISTENT;
        NotificationManager nm = konteks.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // If posting throws, the notification is rebuilt without CallStyle and posted once more.
        // FLAG_INSISTENT must be set again because it lives on the Notification object, not on the
        // builder.
        try {
            nm.notify(nomorPanggilan(idPanggilan), n);
        } catch (RuntimeException vendorTakSiap) {
            // Ulangi tanpa CallStyle.
            n = bangunTombol(konteks, bentuk.setStyle(null), tolak, jawab);
            n.flags |= Notification.FLAG_INSISTENT;
            nm.notify(nomorPanggilan(idPanggilan), n);
        }
    }

    /**
     * setActions() with no arguments first clears any actions already on the builder, so a retry
     * on the same builder ends with exactly Tolak and Jawab and no duplicates.
     */
    private static Notification bangunTombol(Context konteks, Notification.Builder bentuk,
                                             PendingIntent tolak, PendingIntent jawab) {
        return bentuk
                .setActions()
                    .addAction(new Notification.Action.Builder(
                            Icon.createWithResource(konteks, R.drawable.ic_tutup_telepon),
                            "Tolak", tolak).build())
                    .addAction(new Notification.Action.Builder(
                            Icon.createWithResource(konteks, R.drawable.ic_telepon),
                            "Jawab", jawab).build())
                .build();
    }

    /** Hentikan dering berulang tanpa menghapus notifikasi panggilan. */
    static void bisukanPanggilan(Context konteks, String idPanggilan) {
        if (idPanggilan == null) return;
        NotificationManager nm =
                konteks.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Reposts the live call notification under the same id, rebuilt from itself.
        // setOnlyAlertOnce keeps the update from alerting again, and clearing FLAG_INSISTENT stops
        // the repeating ring. If no notification with that id is showing, nothing happens.
        try {
            int nomor = nomorPanggilan(idPanggilan);
            for (StatusBarNotification sb : nm.getActiveNotifications()) {
                if (sb.getId() != nomor) continue;
                Notification lama = sb.getNotification();
                Notification dibisukan =
                        Notification.Builder.recoverBuilder(konteks, lama)
                                .setOnlyAlertOnce(true)
                                .build();
                dibisukan.flags &= ~Notification.FLAG_INSISTENT;
                nm.notify(nomor, dibisukan);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /** Bersihkan semua pemberitahuan panggilan idPanggilan ini. Aman dipanggil berulang. */
    public static void hentikanPanggilan(Context konteks, String idPanggilan) {
        if (idPanggilan == null) return;
        // The id is marked as ended first, so any push or Telecom callback that arrives during or
        // after the teardown is refused by the show guards. Then the call screen is closed, the
        // Telecom call is ended and the notification is cancelled.
        tandaiBerakhir(idPanggilan);
        PanggilanMasukActivity.tutup(idPanggilan);
        Telepon.selesai(idPanggilan, Telepon.sebabBatal());
        NotificationManager nm = konteks.getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(nomorPanggilan(idPanggilan));
    }

    // ---- Pesan biasa ----------------------------------------------------------------

    /**
     * Hapus notifikasi yang masih tampil, kecuali notifikasi panggilan dan
     * notifikasi layanan latar depan.
     */
    static void bersihkanPesan(Context konteks) {
        NotificationManager nm =
                konteks.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Each remaining notification is cancelled by its tag and id. If listing fails, cancelAll
        // removes every notification of the app instead, including the call ones.
        try {
            for (StatusBarNotification sb : nm.getActiveNotifications()) {
                Notification n = sb.getNotification();
                if (KANAL_PANGGILAN.equals(n.getChannelId())) continue;
                if ((n.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0) continue;
                nm.cancel(sb.getTag(), sb.getId());
            }
        } catch (RuntimeException ignored) {
            nm.cancelAll();
        }
    }

    /**
     * Akhiri panggilan lalu tampilkan pemberitahuan panggilan tak terjawab
     * sebagai pesan biasa.
     */
    public static void tampilTakTerjawab(Context konteks, String idPanggilan,
                                         String judul, String isi, String utasId) {
        // Ending the call first clears the ring and the Telecom call. The missed-call text then
        // goes through tampil, so tampil's foreground and permission checks apply to it.
        hentikanPanggilan(konteks, idPanggilan);
        tampil(konteks, judul, isi, utasId);
    }

    public static boolean bolehTampil(Context konteks) {
        // Below API 33 notifications need no runtime permission, so the result is always true
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || konteks.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void tampil(Context konteks, String judul, String isi, String utasId) {
        if (latarDepan || !bolehTampil(konteks)) return;
        siapkanKanal(konteks);
        Intent buka = new Intent(konteks, WebActivity.class);
        buka.putExtra(WebActivity.EKSTRA_UTAS, utasId == null ? "" : utasId);
        buka.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The thread id's hash is both the request code and the notification id. Each thread
        // therefore keeps one notification, which newer messages replace, and its own open intent.
        // A null thread id uses 0 for both.
        int req = utasId == null ? 0 : utasId.hashCode();
        PendingIntent maksudBuka = PendingIntent.getActivity(konteks, req, buka,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification n = new Notification.Builder(konteks, KANAL_PESAN)
                .setSmallIcon(R.drawable.ic_obrolan)
                .setColor(konteks.getColor(R.color.hutan_muda))
                .setContentTitle(judul)
                .setContentText(isi)
                .setStyle(new Notification.BigTextStyle().bigText(isi))
                .setAutoCancel(true)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis())
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setContentIntent(maksudBuka)
                .build();

        NotificationManager nm = konteks.getSystemService(NotificationManager.class);
        if (nm != null) nm.notify(req, n);
    }

    // ---- Token FCM persisten ----------------------------------------------------------

    public static String token(Context konteks) {
        return simpan(konteks).getString(KUNCI_TOKEN, "");
    }

    public static void simpanToken(Context konteks, String token) {
        // A null token is stored as empty, and token() returns empty when nothing has been saved.
        // apply() writes to disk in the background, but reads see the new value at once.
        simpan(konteks).edit().putString(KUNCI_TOKEN, token == null ? "" : token).apply();
    }

    private static SharedPreferences simpan(Context konteks) {
        // The application context keeps the preferences from being tied to an activity, and
        // MODE_PRIVATE limits the file to this app.
        return konteks.getApplicationContext().getSharedPreferences(SIMPAN, Context.MODE_PRIVATE);
    }

    private static final String KUNCI_TOKEN = "token";
}
