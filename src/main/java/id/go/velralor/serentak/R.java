package id.go.velralor.serentak;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int bahaya = 2130837506;
        public static int bahaya_lembut = 2130837507;
        public static int emas = 2130837521;
        public static int emas_dalam = 2130837522;
        public static int emas_lembut = 2130837523;
        public static int emas_terang = 2130837524;
        public static int gading = 2130837525;
        public static int garis = 2130837526;
        public static int garis_kuat = 2130837527;
        public static int hijau_lembut = 2130837528;
        public static int hutan = 2130837529;
        public static int hutan_muda = 2130837530;
        public static int kertas = 2130837531;
        public static int lembut = 2130837532;
        public static int lubuk = 2130837533;
        public static int panel_2 = 2130837536;
        public static int putih = 2130837537;
        public static int teks = 2130837538;
        public static int utas = 2130837539;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_avatar = 2130968576;
        public static int bg_baris = 2130968577;
        public static int bg_berkas = 2130968578;
        public static int bg_bulat = 2130968579;
        public static int bg_cari = 2130968580;
        public static int bg_fab = 2130968581;
        public static int bg_galat = 2130968582;
        public static int bg_info = 2130968583;
        public static int bg_jumlah = 2130968584;
        public static int bg_kirim = 2130968585;
        public static int bg_komposer = 2130968586;
        public static int bg_kutipan = 2130968587;
        public static int bg_lawan = 2130968588;
        public static int bg_lencana = 2130968589;
        public static int bg_masukan = 2130968590;
        public static int bg_saya = 2130968591;
        public static int bg_segmen = 2130968592;
        public static int bg_segmen_pilih = 2130968593;
        public static int bg_sistem = 2130968594;
        public static int bg_tanda_opd = 2130968595;
        public static int bg_tombol = 2130968596;
        public static int bg_tombol_garis = 2130968597;
        public static int ic_berkas = 2130968619;
        public static int ic_cari = 2130968626;
        public static int ic_direktori = 2130968627;
        public static int ic_gedung = 2130968628;
        public static int ic_gembok = 2130968629;
        public static int ic_keluar = 2130968630;
        public static int ic_kembali = 2130968631;
        public static int ic_kembali_putih = 2130968632;
        public static int ic_kirim = 2130968633;
        public static int ic_ktp = 2130968634;
        public static int ic_lampir = 2130968635;
        public static int ic_launcher_foreground = 2130968636;
        public static int ic_logo = 2130968637;
        public static int ic_obrolan = 2130968638;
        public static int ic_telepon = 2130968639;
        public static int ic_teruskan_putih = 2130968640;
        public static int ic_tulis = 2130968641;
        public static int ic_tutup_telepon = 2130968642;
        public static int ic_unduh = 2130968643;
        public static int ic_unduh_putih = 2130968644;
        public static int ic_video = 2130968645;
    }

    public static final class id {
        private id() {}

        public static int avatar = 2131034154;
        public static int balasan = 2131034155;
        public static int berkas = 2131034156;
        public static int cari = 2131034158;
        public static int cuplikan = 2131034160;
        public static int daftar = 2131034161;
        public static int galat = 2131034166;
        public static int gelembung = 2131034167;
        public static int gembok = 2131034168;
        public static int hanyaBaca = 2131034169;
        public static int hari = 2131034170;
        public static int hasil = 2131034171;
        public static int inisial = 2131034177;
        public static int isi = 2131034179;
        public static int jabatan = 2131034182;
        public static int jalurAsn = 2131034183;
        public static int jalurWarga = 2131034184;
        public static int judul = 2131034185;
        public static int jumlah = 2131034186;
        public static int kata = 2131034187;
        public static int keluar = 2131034188;
        public static int kembali = 2131034189;
        public static int ket = 2131034190;
        public static int kirim = 2131034191;
        public static int komposer = 2131034192;
        public static int kosong = 2131034193;
        public static int labelNip = 2131034194;
        public static int labelSandi = 2131034195;
        public static int lencana = 2131034196;
        public static int lupa = 2131034200;
        public static int masuk = 2131034201;
        public static int meta = 2131034202;
        public static int nama = 2131034203;
        public static int nip = 2131034204;
        public static int pengantar = 2131034210;
        public static int pesan = 2131034211;
        public static int sandi = 2131034215;
        public static int segar = 2131034216;
        public static int status = 2131034218;
        public static int sub = 2131034219;
        public static int tanda = 2131034233;
        public static int tugas = 2131034238;
        public static int tulis = 2131034239;
        public static int waktu = 2131034242;
    }

    public static final class layout {
        private layout() {}

        public static int activity_daftar = 2131165184;
        public static int activity_direktori = 2131165185;
        public static int activity_masuk = 2131165186;
        public static int activity_obrolan = 2131165187;
        public static int item_opd = 2131165191;
        public static int item_orang = 2131165192;
        public static int item_pesan = 2131165193;
        public static int item_utas = 2131165194;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131361793;
        public static int berkas = 2131361794;
        public static int cari = 2131361802;
        public static int gcm_defaultSenderId = 2131361822;
        public static int google_api_key = 2131361823;
        public static int google_app_id = 2131361824;
        public static int google_crash_reporting_api_key = 2131361825;
        public static int google_storage_bucket = 2131361826;
        public static int keluar = 2131361827;
        public static int kembali = 2131361828;
        public static int kirim = 2131361829;
        public static int masuk = 2131361830;
        public static int project_id = 2131361831;
        public static int tulis = 2131361833;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131427328;
        public static int TemaPanggilan = 2131427329;
    }

    public static final class xml {
        private xml() {}

        public static int berkas_jalur = 2131558400;
    }
}
