/*
 * Registers a self-managed phone account with Android telecom and reports incoming calls to it,
 * keeping per-call records in shared static state. masuk records the id in MENUNGGU and its
 * metadata in INFO before asking the system to ring. tercatat then moves the id into BERDERING,
 * and lepas or selesai clear all three records. idDari and info let the connection side recover
 * the id and its metadata from the call address or extras. The collections are thread-safe, so
 * these records can be touched from more than one thread.
 */
package id.go.velralor.serentak;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Panggilan Serentak didaftarkan ke sistem sebagai panggilan masuk
 * lewat akun telepon yang dikelola sendiri.
 */
final class Telepon {

    /**
     * This single value is both the account id and the only supported URI scheme; idDari depends
     * on the scheme matching it.
     */
    static final String ID_AKUN = "serentak";

    static final String EKSTRA_ID = "serentak.id";
    static final String EKSTRA_JUDUL = "serentak.judul";
    static final String EKSTRA_ISI = "serentak.isi";
    static final String EKSTRA_VIDEO = "serentak.video";

    // Panggilan yang sudah berdering dan yang masih menunggu sambungan dari sistem.
    private static final Map<String, SambunganSerentak> BERDERING = new ConcurrentHashMap<>();
    /**
     * Holds ids that masuk has handed to the system but that tercatat has not yet received.
     */
    private static final Set<String> MENUNGGU =
            Collections.synchronizedSet(new HashSet<>());
    // Metadata per identitas panggilan.
    private static final Map<String, Bundle> INFO = new ConcurrentHashMap<>();

    /**
     * Returns null for a null id, and for an id that lepas or selesai has already released.
     */
    static Bundle info(String idPanggilan) {
        return idPanggilan == null ? null : INFO.get(idPanggilan);
    }

    /**
     * Identitas panggilan dari uri scheme atau dari ekstra panggilan.
     */
    static String idDari(Uri uri, Bundle ekstra) {
        // masuk builds the address as scheme ID_AKUN plus the id, so "serentak:abc" yields "abc".
        // Otherwise the id is looked up directly in the extras, then in the nested incoming-call
        // extras where masuk stored it.
        if (uri != null && ID_AKUN.equals(uri.getScheme())) {
            String bagian = uri.getSchemeSpecificPart();
            if (bagian != null && !bagian.isEmpty()) return bagian;
        }
        if (ekstra == null) return null;
        String id = ekstra.getString(EKSTRA_ID);
        if (id != null) return id;
        Bundle pemanggil = ekstra.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS);
        return pemanggil != null ? pemanggil.getString(EKSTRA_ID) : null;
    }

    private Telepon() {}

    /**
     * The handle is rebuilt on every call. It always names the same service component and id, so
     * it matches the account registered in daftar.
     */
    static PhoneAccountHandle akun(Context context) {
        return new PhoneAccountHandle(
                new ComponentName(context, SambunganLayanan.class), ID_AKUN);
    }

    /** Idempoten, mendaftarkan akun telepon ke sistem. */
    static void daftar(Context context) {
        try {
            TelecomManager telecom = context.getSystemService(TelecomManager.class);
            if (telecom == null) return;

            // Self-managed means the app shows its own call UI. The two video flags allow calls
            // with a bidirectional video state.
            PhoneAccount akun = PhoneAccount.builder(akun(context), "Serentak")
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED
                            | PhoneAccount.CAPABILITY_SUPPORTS_VIDEO_CALLING
                            | PhoneAccount.CAPABILITY_VIDEO_CALLING)
                    .setSupportedUriSchemes(Collections.singletonList(ID_AKUN))
                    .setIcon(Icon.createWithResource(context, R.mipmap.ic_launcher))
                    .setShortDescription("Panggilan Serentak")
                    .build();
            telecom.registerPhoneAccount(akun);
        } catch (RuntimeException e) {
            // Kegagalan pendaftaran diabaikan.
        }
    }

    /**
     * Mendaftarkan panggilan masuk ke sistem. Mengembalikan false bila
     * sistem tidak tersedia atau tidak mengizinkan panggilan masuk.
     */
    static boolean masuk(Context context, String idPanggilan, String judul,
                         String isi, boolean video) {
        // Panggilan yang sama tidak didaftarkan dua kali.
        if (BERDERING.containsKey(idPanggilan) || MENUNGGU.contains(idPanggilan)) return true;
        try {
            TelecomManager telecom = context.getSystemService(TelecomManager.class);
            if (telecom == null) return false;

            // Registering first ensures the account exists before permission is checked and the
            // call is added.
            daftar(context);
            PhoneAccountHandle akun = akun(context);
            if (!telecom.isIncomingCallPermitted(akun)) return false;

            Bundle ekstra = new Bundle();
            ekstra.putString(EKSTRA_ID, idPanggilan);
            ekstra.putString(EKSTRA_JUDUL, judul);
            ekstra.putString(EKSTRA_ISI, isi);
            ekstra.putBoolean(EKSTRA_VIDEO, video);

            Bundle parameter = new Bundle();
            parameter.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
                    Uri.fromParts(ID_AKUN, idPanggilan, null));
            parameter.putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, ekstra);
            // The video state is set only for video calls; otherwise the call arrives as audio.
            if (video) {
                parameter.putInt(TelecomManager.EXTRA_INCOMING_VIDEO_STATE,
                        VideoProfile.STATE_BIDIRECTIONAL);
            }

            // Both records are written before addNewIncomingCall, so the connection side can
            // already find the metadata. Both are rolled back in the catch if the call throws.
            MENUNGGU.add(idPanggilan);
            INFO.put(idPanggilan, ekstra);
            telecom.addNewIncomingCall(akun, parameter);
            return true;
        } catch (RuntimeException e) {
            MENUNGGU.remove(idPanggilan);
            INFO.remove(idPanggilan);
            return false;
        }
    }

    /** Sambungan untuk identitas ini sudah menunggu jawaban pengguna. */
    static void tercatat(String idPanggilan, SambunganSerentak sambungan) {
        // Moves the id from waiting to ringing; its INFO entry stays in place until lepas or
        // selesai.
        MENUNGGU.remove(idPanggilan);
        BERDERING.put(idPanggilan, sambungan);
    }

    /** Melepas semua catatan untuk identitas ini. */
    static void lepas(String idPanggilan) {
        MENUNGGU.remove(idPanggilan);
        BERDERING.remove(idPanggilan);
        INFO.remove(idPanggilan);
    }

    /**
     * Menutup panggilan yang masih berdering dengan penyebab yang diberikan.
     */
    static void selesai(String idPanggilan, int penyebab) {
        // Unlike lepas, this also ends a ringing connection with the given cause. A call that is
        // still waiting has no connection, so only its records are dropped.
        if (idPanggilan == null) return;
        MENUNGGU.remove(idPanggilan);
        INFO.remove(idPanggilan);
        SambunganSerentak sambungan = BERDERING.remove(idPanggilan);
        if (sambungan != null) sambungan.akhiri(penyebab);
    }

    /**
     * Returns DisconnectCause.REMOTE as a plain int, in the form selesai takes for penyebab.
     */
    static int sebabBatal() {
        return android.telecom.DisconnectCause.REMOTE;
    }
}
