/*
 * Represents one incoming call inside Telecom and maps its callbacks onto the app. Showing the
 * call UI posts the ringing notification, answering opens WebActivity, rejecting broadcasts to
 * TolakPanggilan, and silencing mutes the notification. Reject, disconnect and abort release the
 * id in Telepon and end the connection through akhiri, which runs at most once.
 */
package id.go.velralor.serentak;

import android.content.Context;
import android.content.Intent;
import android.telecom.Connection;
import android.telecom.DisconnectCause;

/**
 * Sambungan Telecom untuk satu panggilan masuk Serentak.
 */
final class SambunganSerentak extends Connection {
    private final Context konteks;
    private final String idPanggilan;
    private final String judul;
    private final String isi;
    private final boolean video;
    /**
     * Set by akhiri so that the disconnect and destroy happen only once, even when several end
     * callbacks arrive.
     */
    private boolean selesai;

    SambunganSerentak(Context konteks, String idPanggilan,
                      String judul, String isi, boolean video) {
        this.konteks = konteks;
        this.idPanggilan = idPanggilan;
        this.judul = judul;
        this.isi = isi;
        this.video = video;
    }

    @Override
    public void onShowIncomingCallUi() {
        if (idPanggilan != null) {
            Pemberitahu.tampilNotifikasiPanggilan(konteks, idPanggilan, judul, isi, video);
        }
    }

    @Override public void onAnswer() { jawab(); }
    @Override public void onAnswer(int videoState) { jawab(); }

    /**
     * Answering only opens WebActivity with the same extras as the notification's Jawab button;
     * the connection is not ended here. Without an id there is nothing to join, so the call ends
     * as LOCAL. A failure to start the activity is swallowed.
     */
    private void jawab() {
        if (idPanggilan == null) {
            akhiri(DisconnectCause.LOCAL);
            return;
        }
        Intent buka = new Intent(konteks, WebActivity.class)
                .putExtra(WebActivity.EKSTRA_PANGGILAN, idPanggilan)
                .putExtra(WebActivity.EKSTRA_JAWAB, true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            konteks.startActivity(buka);
        } catch (RuntimeException galatBuka) {
        }
    }

    @Override
    public void onReject() {
        if (idPanggilan != null) {
            konteks.sendBroadcast(new Intent(konteks, TolakPanggilan.class)
                    .putExtra(TolakPanggilan.EKSTRA_ID, idPanggilan));
        }
        // A null id is passed to Telepon.lepas as an empty string.
        Telepon.lepas(idPanggilan == null ? "" : idPanggilan);
        akhiri(DisconnectCause.REJECTED);
    }

    @Override
    public void onSilence() {
        if (idPanggilan != null) {
            Pemberitahu.bisukanPanggilan(konteks, idPanggilan);
        }
    }

    @Override
    public void onDisconnect() {
        Telepon.lepas(idPanggilan == null ? "" : idPanggilan);
        akhiri(DisconnectCause.LOCAL);
    }

    @Override
    public void onAbort() {
        Telepon.lepas(idPanggilan == null ? "" : idPanggilan);
        akhiri(DisconnectCause.OTHER);
    }

    void akhiri(int sebab) {
        if (selesai) return;
        selesai = true;
        // The disconnected state is set before destroy() releases the connection.
        setDisconnected(new DisconnectCause(sebab));
        destroy();
    }
}
