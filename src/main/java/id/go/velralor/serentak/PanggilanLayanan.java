/*
 * Keeps a foreground service and its ongoing-call notification alive for the length of a voice or
 * video call. Static mulai and berhenti start and stop it from any Context. onStartCommand takes
 * one of two paths. An intent carrying AKSI_AKHIRI, sent by the notification's Akhiri button, ends
 * the call and stops the service. Any other intent builds the notification with buat and promotes
 * the service to the foreground with only the service types whose permissions are granted.
 */
package id.go.velralor.serentak;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Service latar-depan bertipe {@code microphone|camera} yang menampilkan notifikasi selama
 * panggilan suara/video Serentak berlangsung. Service ini hanya mengelola siklus hidup tersebut;
 * di Android 12+ notifikasinya memakai gaya panggilan berlangsung dengan tombol Akhiri.
 */
public class PanggilanLayanan extends Service {

    /**
     * Action carried by the Akhiri PendingIntent from buat; onStartCommand checks it to tell an
     * end-call tap apart from a normal start.
     */
    private static final String AKSI_AKHIRI = "id.go.velralor.serentak.AKHIRI_PANGGILAN";
    private static final String EKSTRA_VIDEO = "video";
    private static final String EKSTRA_JUDUL = "judul";
    /**
     * Used as the notification ID and as the request code of the open-app PendingIntent; NOMOR + 1
     * is the request code of the end-call one.
     */
    private static final int NOMOR = 24110;

    /** Kanal "Panggilan berlangsung" — prioritas rendah, tanpa badge. */
    public static final String KANAL = "panggilan-berlangsung";

    public static void mulai(Context context, String judulPenelepon, boolean video) {
        Intent intent = new Intent(context, PanggilanLayanan.class)
                .putExtra(EKSTRA_JUDUL, judulPenelepon)
                .putExtra(EKSTRA_VIDEO, video);
        // From Android 11 a service started this way must call startForeground with a type whose
        // permission is granted; with none of them the call goes on without the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && tipeDiizinkan(context, video) == 0) {
            return;
        }
        try {
            // Background-start restrictions on newer Android can throw here; the exception is
            // swallowed so the caller's call continues without the notification.
            context.startForegroundService(intent);
        } catch (Exception e) {
            // Kegagalan memulai service tidak boleh mengganggu panggilannya sendiri.
        }
    }

    public static void berhenti(Context context) {
        // Stopping the service also removes its foreground notification.
        context.stopService(new Intent(context, PanggilanLayanan.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // End-call path: WebActivity is told to end the call first, and only then is the
        // notification removed and the service stopped.
        if (intent != null && AKSI_AKHIRI.equals(intent.getAction())) {
            WebActivity.akhiriPanggilanDariNotifikasi();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }

        // A null intent is tolerated and treated as an audio call with no title, so buat falls
        // back to "Panggilan suara".
        String judul = intent == null ? null : intent.getStringExtra(EKSTRA_JUDUL);
        boolean video = intent != null && intent.getBooleanExtra(EKSTRA_VIDEO, false);

        // Di Android 11 (R) ke atas, tipe "mikrofon"/"kamera" di startForeground() wajib
        // didampingi izin runtime padanannya. Hanya minta tipe yang izinnya sudah diberikan;
        // bila tidak ada sama sekali, service tidak dijalankan.
        int tipeLayanan = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // With neither permission granted the service stops itself.
            tipeLayanan = tipeDiizinkan(this, video);
            if (tipeLayanan == 0) {
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        Notification notif = buat(judul, video);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(NOMOR, notif, tipeLayanan);
            } else {
                // Below R, tipeLayanan is never set and the two-argument startForeground is used.
                startForeground(NOMOR, notif);
            }
        } catch (Exception e) {
            // startForeground() bisa gagal (mis. izin dicabut); hentikan service alih-alih crash.
            stopSelf();
        }
        // NOT_STICKY means the system will not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * The foreground service types whose permissions are granted, as mulai and onStartCommand
     * both need them. Example: a video call where only RECORD_AUDIO is granted gets the
     * microphone type alone.
     */
    private static int tipeDiizinkan(Context konteks, boolean video) {
        int tipe = 0;
        if (punya(konteks, android.Manifest.permission.RECORD_AUDIO)) {
            tipe |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        }
        if (video && punya(konteks, android.Manifest.permission.CAMERA)) {
            tipe |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
        }
        return tipe;
    }

    private static boolean punya(Context konteks, String izin) {
        return konteks.checkSelfPermission(izin) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    private Notification buat(String judulPenelepon, boolean video) {
        NotificationManager manajer = getSystemService(NotificationManager.class);
        if (manajer != null) {
            // Creating the channel on every build is harmless, because the system keeps the user's
            // settings for an existing channel.
            NotificationChannel kanal = new NotificationChannel(
                KANAL, "Panggilan berlangsung", NotificationManager.IMPORTANCE_LOW);
            kanal.setDescription("Tampil selama panggilan suara atau video Serentak sedang berlangsung");
            kanal.setShowBadge(false);
            manajer.createNotificationChannel(kanal);
        }

        // FLAG_IMMUTABLE is required for PendingIntents from Android 12. FLAG_UPDATE_CURRENT
        // refreshes an existing PendingIntent with the same request code.
        PendingIntent bukaAplikasi = PendingIntent.getActivity(
            this, NOMOR,
            new Intent(this, WebActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent akhiri = PendingIntent.getService(
            this, NOMOR + 1,
            new Intent(this, PanggilanLayanan.class).setAction(AKSI_AKHIRI),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String label = video ? "Panggilan video" : "Panggilan suara";
        // Example: a null or empty caller title on a video call becomes the title "Panggilan
        // video".
        String judul = (judulPenelepon == null || judulPenelepon.isEmpty()) ? label : judulPenelepon;

        Notification.Builder builder = new Notification.Builder(this, KANAL)
            .setSmallIcon(R.drawable.ic_obrolan)
            .setColor(getColor(R.color.hutan_muda))
            .setContentTitle(judul)
            .setContentText(label + " berlangsung · ketuk untuk kembali")
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setUsesChronometer(true)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(bukaAplikasi);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+: gaya notifikasi panggilan berlangsung dengan tombol Akhiri bawaan.
            Person penelepon = new Person.Builder()
                .setName(judul)
                .setImportant(true)
                .build();
            try {
                return builder
                    .setStyle(Notification.CallStyle.forOngoingCall(penelepon, akhiri).setIsVideo(video))
                    .build();
            } catch (Exception e) {
                // Bila gaya panggilan gagal dibuat, mundur ke notifikasi biasa dengan aksi Akhiri.
            }
        }
        // Used below Android 12, or when building with CallStyle threw; it adds an explicit Akhiri
        // action using the same end-call PendingIntent.
        return builder
            .addAction(new Notification.Action.Builder(null, "Akhiri", akhiri).build())
            .build();
    }
}
