/*
 * Stand-in for the Serentak server, which cannot be had here: a small working replacement that keeps
 * its data in memory and serves the paths the app calls (see ../shared/JOBS.md), plus plain pages at
 * / and /app for the web screen. Sessions are the cookie serentak_sesi; without one, /api answers 401.
 * Run: java stubs/ServerSerentak.java PORT   (JDK only; one log line per request on stdout)
 *
 * Seeded accounts (NIP or NIK / password):
 *   198503122010011002 / rahasia123   Budi Santoso, Diskominfo
 *   199001012015032001 / sandi456     Siti Rahmawati, Bappeda
 *   197811232005011003 / fauzi789     Ahmad Fauzi, Dinkes
 *   1504012345670001   / warga789     Dewi Lestari, citizen
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerSerentak {
    static final String SESI = "serentak_sesi";
    static final int BATAS_BERKAS = 40 * 1024 * 1024;

    record Opd(String id, String nama, String singkatan) {}
    record Pengguna(String id, String nomor, String sandi, String nama, String jabatan, String opd,
                    String lencana, String warna) {}
    record Berkas(String id, String nama, String jenis, byte[] isi) {}
    static final class Pesan {
        String isi, jenis = "teks", pengirim, berkas, tugasJudul, tugasPic, tugasStatus;
        boolean rahasia;
        Instant waktu = Instant.now();
        Pesan balasan;
    }
    static final class Utas {
        String id, judul, jenis, admin;
        final List<String> anggota = new ArrayList<>();
        final List<Pesan> pesan = new ArrayList<>();
        final Map<String, Integer> dibaca = new HashMap<>();
    }

    static final Map<String, Opd> opd = new LinkedHashMap<>();
    static final Map<String, Pengguna> pengguna = new LinkedHashMap<>();
    static final Map<String, Utas> utas = new LinkedHashMap<>();
    static final Map<String, Berkas> berkas = new ConcurrentHashMap<>();
    static final Map<String, String> sesi = new ConcurrentHashMap<>();
    static final Map<String, String> tokenPush = new ConcurrentHashMap<>();
    static final Map<String, String> panggilan = new ConcurrentHashMap<>();
    static final AtomicInteger nomor = new AtomicInteger(100);
    static final SecureRandom acak = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        isi();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ServerSerentak::layani);
        server.start();
        System.out.println("ServerSerentak siap di http://127.0.0.1:" + port);
    }

    static void isi() {
        opd.put("diskominfo", new Opd("diskominfo", "Dinas Komunikasi dan Informatika", "Diskominfo"));
        opd.put("bappeda", new Opd("bappeda", "Badan Perencanaan Pembangunan Daerah", "Bappeda"));
        opd.put("dinkes", new Opd("dinkes", "Dinas Kesehatan", "Dinkes"));
        tambah(new Pengguna("u1", "198503122010011002", "rahasia123", "Budi Santoso",
                "Kepala Bidang Aplikasi Informatika", "diskominfo", "Eselon III", "#0F5A4A"));
        tambah(new Pengguna("u2", "199001012015032001", "sandi456", "Siti Rahmawati",
                "Analis Kebijakan", "bappeda", "", "#7A5C0A"));
        tambah(new Pengguna("u3", "197811232005011003", "fauzi789", "Ahmad Fauzi",
                "Sekretaris Dinas", "dinkes", "Eselon III", "#1565C0"));
        tambah(new Pengguna("u4", "1504012345670001", "warga789", "Dewi Lestari",
                "Masyarakat", null, "", "#6A1B9A"));
        tambah(new Pengguna("u5", "198807172012022004", null, "Rina Marlina",
                "Pranata Komputer", "diskominfo", "", "#AD1457"));

        Berkas pdf = new Berkas("b1", "Nota Dinas.pdf", "application/pdf",
                pdf("Nota Dinas 12/2026", "Lampiran: jadwal rapat koordinasi"));
        Berkas teks = new Berkas("b2", "catatan.txt", "text/plain",
                "Catatan rapat: siapkan bahan paparan.".getBytes(StandardCharsets.UTF_8));
        berkas.put(pdf.id(), pdf);
        berkas.put(teks.id(), teks);

        Utas a = utasBaru("pribadi", null, "u1", "u2");
        pesan(a, "u2", "Selamat pagi, Pak Budi. Nota dinas sudah saya kirim.", null, 60);
        pesan(a, "u2", "Nota Dinas.pdf", "b1", 58);
        Pesan p = pesan(a, "u1", "Terima kasih, segera saya periksa.", null, 30);
        p.balasan = a.pesan.get(0);
        a.dibaca.put("u1", 3);

        Utas g = utasBaru("grup", "Koordinasi SPBE", "u1", "u2", "u3");
        Pesan sistem = pesan(g, "u1", "Budi Santoso membuat grup ini", null, 1500);
        sistem.jenis = "sistem";
        Pesan t = pesan(g, "u3", "Mohon data layanan kesehatan digital.", null, 1440);
        t.tugasJudul = "Rekap layanan digital";
        t.tugasPic = "Siti Rahmawati";
        t.tugasStatus = "berjalan";
        pesan(g, "u2", "catatan.txt", "b2", 20);
        g.dibaca.put("u1", 1);

        Utas info = utasBaru("pengumuman", "Pengumuman Pemkab", "u3", "u1", "u2", "u4");
        info.admin = "u3";
        Pesan r = pesan(info, "u3", "Apel pagi Senin pukul 07.30.", null, 3000);
        r.rahasia = true;
    }

    static void tambah(Pengguna p) { pengguna.put(p.id(), p); }

    static Utas utasBaru(String jenis, String judul, String... anggota) {
        Utas u = new Utas();
        u.id = "t" + nomor.incrementAndGet();
        u.jenis = jenis;
        u.judul = judul;
        u.anggota.addAll(List.of(anggota));
        utas.put(u.id, u);
        return u;
    }

    static Pesan pesan(Utas u, String pengirim, String isi, String idBerkas, long menitLalu) {
        Pesan p = new Pesan();
        p.pengirim = pengirim;
        p.isi = isi;
        p.berkas = idBerkas;
        p.waktu = Instant.now().minus(menitLalu, ChronoUnit.MINUTES);
        u.pesan.add(p);
        u.dibaca.put(pengirim, u.pesan.size());
        return p;
    }

    /** A small PDF with one page per line of text, built by hand. */
    static byte[] pdf(String... halaman) {
        List<String> obj = new ArrayList<>();
        obj.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < halaman.length; i++) kids.append(4 + 2 * i).append(" 0 R ");
        obj.add("<< /Type /Pages /Kids [" + kids + "] /Count " + halaman.length + " >>");
        obj.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < halaman.length; i++) {
            obj.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            String isi = "BT /F1 14 Tf 30 350 Td (" + halaman[i] + ") Tj ET";
            obj.add("<< /Length " + isi.length() + " >>\nstream\n" + isi + "\nendstream");
        }
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> letak = new ArrayList<>();
        for (int i = 0; i < obj.size(); i++) {
            letak.add(out.length());
            out.append(i + 1).append(" 0 obj\n").append(obj.get(i)).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(obj.size() + 1).append("\n0000000000 65535 f \n");
        for (int l : letak) out.append(String.format("%010d 00000 n \n", l));
        out.append("trailer\n<< /Size ").append(obj.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---- HTTP ----

    static final class Galat extends Exception {
        final int kode;
        Galat(int kode, String pesan) { super(pesan); this.kode = kode; }
    }

    static void layani(HttpExchange x) throws IOException {
        String jalur = x.getRequestURI().getPath();
        String metode = x.getRequestMethod();
        int kode = 200;
        try {
            byte[] masuk = x.getRequestBody().readAllBytes();
            synchronized (ServerSerentak.class) {
                kode = arahkan(x, metode, jalur, masuk);
            }
        } catch (Galat g) {
            kode = g.kode;
            kirim(x, g.kode, "application/json", "{\"galat\":" + q(g.getMessage()) + "}");
        } catch (RuntimeException e) {
            kode = 500;
            kirim(x, 500, "application/json", "{\"galat\":\"Kesalahan server.\"}");
        }
        System.out.println(metode + " " + x.getRequestURI() + " " + kode);
    }

    static int arahkan(HttpExchange x, String metode, String jalur, byte[] masuk) throws IOException, Galat {
        Map<String, String> tanya = tanya(x.getRequestURI().getRawQuery());
        if (metode.equals("GET") && (jalur.equals("/") || jalur.equals("/app"))) {
            return halaman(x, jalur, tanya);
        }
        if (metode.equals("POST") && jalur.equals("/api/masuk")) return masuk(x, json(masuk));
        if (!jalur.startsWith("/api/")) throw new Galat(404, "Halaman tidak ditemukan.");
        String saya = sesiDari(x);
        if (saya == null) throw new Galat(401, "Sesi berakhir. Silakan masuk lagi.");
        Matcher m;
        if (metode.equals("POST") && jalur.equals("/api/keluar")) {
            sesi.values().remove(saya);
            x.getResponseHeaders().add("Set-Cookie", SESI + "=; Path=/; Max-Age=0");
            return ok(x, "{\"ok\":true}");
        }
        if (metode.equals("GET") && jalur.equals("/api/saya")) {
            Pengguna p = pengguna.get(saya);
            return ok(x, "{\"profil\":{\"id\":" + q(p.id()) + ",\"nama\":" + q(p.nama()) + ",\"jabatan\":"
                    + q(p.jabatan()) + ",\"opd\":" + q(p.opd()) + "}}");
        }
        if (metode.equals("GET") && jalur.equals("/api/obrolan")) return ok(x, daftarUtas(saya));
        if (metode.equals("POST") && jalur.equals("/api/obrolan/baru")) return ok(x, utasDengan(saya, json(masuk)));
        if ((m = cocok("/api/obrolan/([^/]+)", jalur)) != null && metode.equals("GET")) {
            return ok(x, isiUtas(saya, milik(saya, m.group(1))));
        }
        if ((m = cocok("/api/obrolan/([^/]+)/pesan", jalur)) != null && metode.equals("POST")) {
            return ok(x, kirimPesan(saya, milik(saya, m.group(1)),
                    x.getRequestHeaders().getFirst("Content-Type"), masuk));
        }
        if ((m = cocok("/api/berkas/([^/]+)", jalur)) != null && metode.equals("GET")) {
            Berkas b = berkas.get(m.group(1));
            boolean boleh = b != null && utas.values().stream().anyMatch(u -> u.anggota.contains(saya)
                    && u.pesan.stream().anyMatch(p -> b.id().equals(p.berkas)));
            if (!boleh) throw new Galat(404, "Berkas tidak ditemukan.");
            x.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + b.nama() + "\"");
            kirim(x, 200, b.jenis(), b.isi());
            return 200;
        }
        if (metode.equals("GET") && jalur.equals("/api/direktori")) return ok(x, direktori(saya, tanya));
        if (metode.equals("POST") && jalur.equals("/api/push")) {
            String token = json(masuk).get("token");
            if (token == null || token.isEmpty()) throw new Galat(400, "Token kosong.");
            tokenPush.put(saya, token);
            System.out.println("token push " + saya + " " + token);
            return ok(x, "{\"ok\":true}");
        }
        if ((m = cocok("/api/panggilan/([^/]+)", jalur)) != null && metode.equals("POST")) {
            String aksi = json(masuk).get("aksi");
            if (!List.of("tolak", "terima", "akhiri").contains(aksi)) throw new Galat(400, "Aksi tidak dikenal.");
            panggilan.put(m.group(1), aksi + " oleh " + saya);
            System.out.println("panggilan " + m.group(1) + " " + aksi + " " + saya);
            return ok(x, "{\"ok\":true,\"aksi\":" + q(aksi) + "}");
        }
        throw new Galat(404, "Alamat tidak dikenal.");
    }

    static int masuk(HttpExchange x, Map<String, String> isi) throws IOException, Galat {
        String nomorId = isi.getOrDefault("nip", "");
        Pengguna p = pengguna.values().stream().filter(u -> u.nomor().equals(nomorId)).findFirst().orElse(null);
        if (p == null || p.sandi() == null || !p.sandi().equals(isi.get("sandi"))) {
            throw new Galat(401, "NIP/NIK atau kata sandi salah.");
        }
        byte[] b = new byte[18];
        acak.nextBytes(b);
        String kunci = java.util.HexFormat.of().formatHex(b);
        sesi.put(kunci, p.id());
        x.getResponseHeaders().add("Set-Cookie", SESI + "=" + kunci + "; Path=/; Max-Age=2592000; HttpOnly");
        return ok(x, "{\"ok\":true,\"nama\":" + q(p.nama()) + "}");
    }

    static String sesiDari(HttpExchange x) {
        for (String baris : x.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String bagian : baris.split(";")) {
                String[] kv = bagian.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(SESI)) {
                    String id = sesi.get(kv[1]);
                    if (id != null) return id;
                }
            }
        }
        return null;
    }

    static Utas milik(String saya, String id) throws Galat {
        Utas u = utas.get(id);
        if (u == null || !u.anggota.contains(saya)) throw new Galat(404, "Percakapan tidak ditemukan.");
        return u;
    }

    static String judul(Utas u, String saya) {
        if (!"pribadi".equals(u.jenis)) return u.judul;
        return u.anggota.stream().filter(a -> !a.equals(saya)).map(a -> pengguna.get(a).nama()).findFirst().orElse("");
    }

    static String daftarUtas(String saya) {
        List<Utas> punya = new ArrayList<>();
        for (Utas u : utas.values()) if (u.anggota.contains(saya)) punya.add(u);
        punya.sort(Comparator.comparing((Utas u) -> u.pesan.isEmpty() ? Instant.EPOCH
                : u.pesan.get(u.pesan.size() - 1).waktu).reversed());
        StringBuilder sb = new StringBuilder("{\"utas\":[");
        for (Utas u : punya) {
            Pesan akhir = u.pesan.isEmpty() ? null : u.pesan.get(u.pesan.size() - 1);
            int belum = 0;
            for (int i = u.dibaca.getOrDefault(saya, 0); i < u.pesan.size(); i++) {
                if (!u.pesan.get(i).pengirim.equals(saya)) belum++;
            }
            if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
            sb.append("{\"id\":").append(q(u.id)).append(",\"judul\":").append(q(judul(u, saya)))
                    .append(",\"cuplikan\":").append(q(akhir == null ? "" : akhir.isi))
                    .append(",\"waktu\":").append(q(akhir == null ? null : iso(akhir.waktu)))
                    .append(",\"belumDibaca\":").append(belum)
                    .append(",\"rahasia\":").append(akhir != null && akhir.rahasia)
                    .append(",\"prioritas\":").append("pengumuman".equals(u.jenis));
            if ("pribadi".equals(u.jenis)) {
                Pengguna lawan = u.anggota.stream().filter(a -> !a.equals(saya)).map(pengguna::get).findFirst().orElseThrow();
                sb.append(",\"lawan\":{\"inisial\":").append(q(inisial(lawan.nama())))
                        .append(",\"warna\":").append(q(lawan.warna())).append('}');
            }
            sb.append('}');
        }
        return sb.append("]}").toString();
    }

    static String isiUtas(String saya, Utas u) {
        u.dibaca.put(saya, u.pesan.size());
        StringBuilder sb = new StringBuilder("{\"id\":").append(q(u.id)).append(",\"judul\":").append(q(judul(u, saya)))
                .append(",\"jenis\":").append(q(u.jenis))
                .append(",\"bolehKirim\":").append(u.admin == null || u.admin.equals(saya))
                .append(",\"anggota\":[");
        for (String a : u.anggota) {
            Pengguna p = pengguna.get(a);
            if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
            sb.append("{\"id\":").append(q(p.id())).append(",\"nama\":").append(q(p.nama()))
                    .append(",\"jabatan\":").append(q(p.jabatan())).append(",\"inisial\":").append(q(inisial(p.nama())))
                    .append(",\"warna\":").append(q(p.warna())).append('}');
        }
        sb.append("],\"pesan\":[");
        for (int i = 0; i < u.pesan.size(); i++) {
            Pesan p = u.pesan.get(i);
            Pengguna dari = pengguna.get(p.pengirim);
            final int ke = i + 1;
            boolean semuaBaca = u.anggota.stream().allMatch(a -> u.dibaca.getOrDefault(a, 0) >= ke);
            if (i > 0) sb.append(',');
            sb.append("{\"isi\":").append(q(p.rahasia && !u.anggota.contains(saya) ? "" : p.isi))
                    .append(",\"jenis\":").append(q(p.jenis)).append(",\"rahasia\":").append(p.rahasia)
                    .append(",\"dibuatPada\":").append(q(iso(p.waktu)))
                    .append(",\"pengirim\":{\"id\":").append(q(dari.id())).append(",\"nama\":").append(q(dari.nama()))
                    .append(",\"warna\":").append(q(dari.warna())).append('}')
                    .append(",\"resi\":").append(q(semuaBaca ? "dibaca" : "terkirim"))
                    .append(",\"penerimaJumlah\":").append(u.anggota.size() - 1);
            if (p.berkas != null) {
                sb.append(",\"berkas\":{\"id\":").append(q(p.berkas)).append(",\"nama\":")
                        .append(q(berkas.get(p.berkas).nama())).append('}');
            }
            if (p.balasan != null) {
                sb.append(",\"balasan\":{\"nama\":").append(q(pengguna.get(p.balasan.pengirim).nama()))
                        .append(",\"cuplikan\":").append(q(p.balasan.isi)).append('}');
            }
            if (p.tugasJudul != null) {
                sb.append(",\"tugas\":{\"judul\":").append(q(p.tugasJudul)).append(",\"status\":")
                        .append(q(p.tugasStatus)).append(",\"picNama\":").append(q(p.tugasPic)).append('}');
            }
            sb.append('}');
        }
        return sb.append("]}").toString();
    }

    static String kirimPesan(String saya, Utas u, String jenis, byte[] masuk) throws Galat {
        if (u.admin != null && !u.admin.equals(saya)) throw new Galat(403, "Hanya admin yang dapat mengirim pesan di sini.");
        Pesan p = new Pesan();
        p.pengirim = saya;
        if (jenis != null && jenis.startsWith("multipart/form-data")) {
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(jenis);
            if (!b.find()) throw new Galat(400, "Batas multipart tidak ada.");
            Map<String, Bagian> bagian = multipart(masuk, b.group(1));
            Bagian f = bagian.get("berkas");
            if (f == null || f.nama == null) throw new Galat(400, "Berkas tidak ada.");
            if (f.isi.length > BATAS_BERKAS) throw new Galat(413, "Berkas melebihi 40 MB.");
            Berkas baru = new Berkas("b" + nomor.incrementAndGet(), f.nama,
                    f.jenis == null ? "application/octet-stream" : f.jenis, f.isi);
            berkas.put(baru.id(), baru);
            p.berkas = baru.id();
            Bagian teks = bagian.get("isi");
            String keterangan = teks == null ? "" : new String(teks.isi, StandardCharsets.UTF_8).trim();
            p.isi = keterangan.isEmpty() ? f.nama : keterangan;
        } else {
            Map<String, String> isi = json(masuk);
            p.isi = isi.getOrDefault("isi", "").trim();
            p.rahasia = "true".equals(isi.get("rahasia"));
            if (p.isi.isEmpty()) throw new Galat(400, "Pesan kosong.");
        }
        u.pesan.add(p);
        u.dibaca.put(saya, u.pesan.size());
        System.out.println("pesan " + u.id + " " + saya + " " + p.isi);
        return "{\"ok\":true}";
    }

    static String utasDengan(String saya, Map<String, String> isi) throws Galat {
        String lawan = isi.get("penggunaId");
        if (lawan == null || !pengguna.containsKey(lawan) || lawan.equals(saya)) {
            throw new Galat(404, "Pengguna tidak ditemukan.");
        }
        Utas ada = utas.values().stream().filter(u -> "pribadi".equals(u.jenis)
                && u.anggota.contains(saya) && u.anggota.contains(lawan)).findFirst().orElse(null);
        if (ada == null) ada = utasBaru("pribadi", null, saya, lawan);
        return "{\"id\":" + q(ada.id) + "}";
    }

    static String direktori(String saya, Map<String, String> tanya) {
        String unit = tanya.get("opd");
        String cari = tanya.get("q");
        List<Pengguna> asn = new ArrayList<>();
        for (Pengguna p : pengguna.values()) if (p.opd() != null) asn.add(p);
        if (unit == null && cari == null) {
            StringBuilder sb = new StringBuilder("{\"opd\":[");
            for (Opd o : opd.values()) {
                long jumlah = asn.stream().filter(p -> p.opd().equals(o.id())).count();
                if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
                sb.append("{\"id\":").append(q(o.id())).append(",\"nama\":").append(q(o.nama()))
                        .append(",\"singkatan\":").append(q(o.singkatan())).append(",\"jumlah\":").append(jumlah).append('}');
            }
            return sb.append("],\"opdSaya\":").append(q(pengguna.get(saya).opd()))
                    .append(",\"total\":").append(asn.size()).append('}').toString();
        }
        String kata = cari == null ? "" : cari.toLowerCase(Locale.ROOT);
        List<Pengguna> hasil = new ArrayList<>();
        for (Pengguna p : asn) {
            if (unit != null && !p.opd().equals(unit)) continue;
            if (!kata.isEmpty() && !(p.nama() + " " + p.nomor() + " " + p.jabatan()).toLowerCase(Locale.ROOT).contains(kata)) continue;
            hasil.add(p);
        }
        hasil.sort(Comparator.comparing((Pengguna p) -> p.lencana().isEmpty()).thenComparing(Pengguna::nama));
        StringBuilder sb = new StringBuilder("{\"" + (unit != null ? "pegawai" : "hasil") + "\":[");
        for (Pengguna p : hasil) {
            if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
            sb.append("{\"id\":").append(q(p.id())).append(",\"nama\":").append(q(p.nama()))
                    .append(",\"jabatan\":").append(q(p.jabatan())).append(",\"singkatan\":")
                    .append(q(opd.get(p.opd()).singkatan())).append(",\"lencana\":").append(q(p.lencana()))
                    .append(",\"inisial\":").append(q(inisial(p.nama()))).append(",\"warna\":").append(q(p.warna())).append('}');
        }
        return sb.append("],\"total\":").append(hasil.size()).append('}').toString();
    }

    /** The plain pages that the web screen loads. */
    static int halaman(HttpExchange x, String jalur, Map<String, String> tanya) throws IOException {
        String saya = sesiDari(x);
        StringBuilder isi = new StringBuilder();
        if (jalur.equals("/") && tanya.containsKey("daftar")) {
            isi.append("<h1>Daftar akun masyarakat</h1><p>Pendaftaran dengan KTP dilayani di kantor Diskominfo.</p>");
        } else if (jalur.equals("/") || saya == null) {
            if (jalur.equals("/app")) {
                x.getResponseHeaders().add("Location", "/");
                kirim(x, 302, "text/plain", "");
                return 302;
            }
            isi.append("<h1>Serentak</h1><p>Silakan masuk.</p>");
        } else {
            isi.append("<h1>Serentak</h1><p id=\"saya\">").append(html(pengguna.get(saya).nama())).append("</p>");
            for (String k : List.of("buka", "gabung", "panggilan")) {
                if (tanya.containsKey(k)) isi.append("<p id=\"").append(k).append("\">").append(k).append(": ")
                        .append(html(tanya.get(k))).append(tanya.containsKey("jawab") ? " (dijawab)" : "").append("</p>");
            }
            isi.append("<ul>");
            for (Utas u : utas.values()) {
                if (u.anggota.contains(saya)) isi.append("<li>").append(html(judul(u, saya))).append("</li>");
            }
            isi.append("</ul>");
        }
        kirim(x, 200, "text/html; charset=utf-8", "<!doctype html><html><head><meta charset=\"utf-8\"><title>Serentak</title></head><body>"
                + isi + "</body></html>");
        return 200;
    }

    // ---- helpers ----

    static Matcher cocok(String pola, String jalur) {
        Matcher m = Pattern.compile(pola).matcher(jalur);
        return m.matches() ? m : null;
    }

    static int ok(HttpExchange x, String json) throws IOException {
        kirim(x, 200, "application/json; charset=utf-8", json);
        return 200;
    }

    static void kirim(HttpExchange x, int kode, String jenis, String isi) throws IOException {
        kirim(x, kode, jenis, isi.getBytes(StandardCharsets.UTF_8));
    }

    static void kirim(HttpExchange x, int kode, String jenis, byte[] isi) throws IOException {
        x.getResponseHeaders().set("Content-Type", jenis);
        x.sendResponseHeaders(kode, isi.length == 0 ? -1 : isi.length);
        try (OutputStream o = x.getResponseBody()) { o.write(isi); }
    }

    static Map<String, String> tanya(String mentah) {
        Map<String, String> hasil = new HashMap<>();
        if (mentah == null) return hasil;
        for (String bagian : mentah.split("&")) {
            String[] kv = bagian.split("=", 2);
            hasil.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return hasil;
    }

    /** Reads a flat JSON object of strings, numbers and booleans, as the app sends. */
    static Map<String, String> json(byte[] masuk) throws Galat {
        String s = new String(masuk, StandardCharsets.UTF_8).trim();
        Map<String, String> hasil = new HashMap<>();
        if (s.isEmpty()) return hasil;
        if (!s.startsWith("{") || !s.endsWith("}")) throw new Galat(400, "JSON tidak sah.");
        Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)").matcher(s);
        while (m.find()) hasil.put(lepas(m.group(1)), m.group(3) != null ? lepas(m.group(3)) : m.group(2));
        return hasil;
    }

    static String lepas(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) { sb.append(c); continue; }
            char n = s.charAt(++i);
            switch (n) {
                case 'n' -> sb.append('\n');
                case 't' -> sb.append('\t');
                case 'r' -> sb.append('\r');
                case 'u' -> { sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                default -> sb.append(n);
            }
        }
        return sb.toString();
    }

    static final class Bagian { String nama, jenis; byte[] isi; }

    /** Splits a multipart/form-data body into its parts by field name. */
    static Map<String, Bagian> multipart(byte[] isi, String batas) {
        Map<String, Bagian> hasil = new HashMap<>();
        byte[] pemisah = ("--" + batas).getBytes(StandardCharsets.ISO_8859_1);
        int mulai = cari(isi, pemisah, 0);
        while (mulai >= 0) {
            int awalKepala = mulai + pemisah.length + 2;
            int akhirKepala = cari(isi, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), awalKepala);
            int berikut = cari(isi, pemisah, awalKepala);
            if (akhirKepala < 0 || berikut < 0) break;
            String kepala = new String(isi, awalKepala, akhirKepala - awalKepala, StandardCharsets.UTF_8);
            Bagian b = new Bagian();
            Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(kepala);
            Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(kepala);
            Matcher j = Pattern.compile("(?i)Content-Type:\\s*(\\S+)").matcher(kepala);
            if (f.find()) b.nama = f.group(1);
            if (j.find()) b.jenis = j.group(1);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(isi, akhirKepala + 4, Math.max(0, berikut - 2 - (akhirKepala + 4)));
            b.isi = o.toByteArray();
            if (n.find()) hasil.put(n.group(1), b);
            mulai = berikut;
        }
        return hasil;
    }

    static int cari(byte[] isi, byte[] pola, int dari) {
        outer:
        for (int i = dari; i <= isi.length - pola.length; i++) {
            for (int k = 0; k < pola.length; k++) if (isi[i + k] != pola[k]) continue outer;
            return i;
        }
        return -1;
    }

    static String iso(Instant t) { return t.truncatedTo(ChronoUnit.MILLIS).toString().replaceFirst("(\\d\\d:\\d\\d:\\d\\d)Z$", "$1.000Z"); }

    static String inisial(String nama) {
        String[] kata = nama.trim().split("\\s+");
        return (kata.length == 1 ? kata[0].substring(0, Math.min(2, kata[0].length()))
                : "" + kata[0].charAt(0) + kata[1].charAt(0)).toUpperCase(Locale.ROOT);
    }

    static String html(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    static String q(String s) {
        if (s == null) return "null";
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }
}
