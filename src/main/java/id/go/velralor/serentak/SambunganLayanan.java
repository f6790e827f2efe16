/*
 * Builds the Telecom Connection for an incoming Serentak call and falls back to a plain
 * notification when Telecom refuses one. Call details come from Telepon's stored info for the id,
 * or else from the request extras.
 */
package id.go.velralor.serentak;

import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;

/**
 * ConnectionService untuk panggilan masuk Serentak yang dikelola sendiri
 * melalui Telecom.
 */
public class SambunganLayanan extends ConnectionService {

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle akun,
                                                 ConnectionRequest permintaan) {
        String idPanggilan = Telepon.idDari(permintaan.getAddress(), permintaan.getExtras());
        Bundle info = Telepon.info(idPanggilan);
        // Stored info is preferred and the request extras are the fallback; with neither, the
        // title and body stay null and the call is voice.
        if (info == null) info = permintaan.getExtras();

        String judul = info == null ? null : info.getString(Telepon.EKSTRA_JUDUL);
        String isi = info == null ? null : info.getString(Telepon.EKSTRA_ISI);
        boolean video = info != null && info.getBoolean(Telepon.EKSTRA_VIDEO, false);
        SambunganSerentak sambungan =
                new SambunganSerentak(getApplicationContext(), idPanggilan, judul, isi, video);

        // The connection is self-managed with VoIP audio mode. Its address uses the serentak
        // scheme, with "?" when the id is unknown.
        sambungan.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        sambungan.setAudioModeIsVoip(true);
        sambungan.setAddress(Uri.fromParts(Telepon.ID_AKUN,
                idPanggilan == null ? "?" : idPanggilan, null), TelecomManager.PRESENTATION_ALLOWED);
        sambungan.setCallerDisplayName(judul == null ? "Serentak" : judul,
                TelecomManager.PRESENTATION_ALLOWED);
        sambungan.setVideoState(video
                ? VideoProfile.STATE_BIDIRECTIONAL
                : VideoProfile.STATE_AUDIO_ONLY);
        sambungan.setRinging();
        // Only connections that have an id are registered with Telepon.
        if (idPanggilan != null) Telepon.tercatat(idPanggilan, sambungan);
        return sambungan;
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle akun,
                                                 ConnectionRequest permintaan) {
        String idPanggilan = Telepon.idDari(permintaan.getAddress(), permintaan.getExtras());
        if (idPanggilan == null) return;

        Bundle info = Telepon.info(idPanggilan);
        // The id is released either way. A notification is shown only when stored info existed,
        // and it goes through tampilNotifikasiPanggilan rather than tampilPanggilan so a failure
        // cannot start another Telecom call.
        Telepon.lepas(idPanggilan);
        if (info == null) return;

        // Telecom menolak sambungan; tampilkan notifikasi panggilan saja.
        Pemberitahu.tampilNotifikasiPanggilan(getApplicationContext(), idPanggilan,
                info.getString(Telepon.EKSTRA_JUDUL),
                info.getString(Telepon.EKSTRA_ISI),
                info.getBoolean(Telepon.EKSTRA_VIDEO, false));
    }
}
