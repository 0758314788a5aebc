package com.pelnevel.player;

public final class R {

    private R() {
    }

    public static final class array {

        private array() {
        }

        public static int lyric_colors = 0x7f030001;
    }

    public static final class color {

        private color() {
        }

        public static int dl_failed = 0x7f060059;
        public static int dl_normal = 0x7f06005a;
        public static int focus_bg = 0x7f060064;
        public static int focus_fill = 0x7f060065;
        public static int focus_press = 0x7f060066;
        public static int ic_launcher_background = 0x7f06006b;
        public static int palette_blue = 0x7f0602fd;
        public static int palette_blue_container = 0x7f0602fe;
        public static int palette_blue_on = 0x7f0602ff;
        public static int palette_blue_on_container = 0x7f060300;
        public static int palette_green = 0x7f060301;
        public static int palette_green_container = 0x7f060302;
        public static int palette_green_on = 0x7f060303;
        public static int palette_green_on_container = 0x7f060304;
        public static int palette_orange = 0x7f060305;
        public static int palette_orange_container = 0x7f060306;
        public static int palette_orange_on = 0x7f060307;
        public static int palette_orange_on_container = 0x7f060308;
        public static int palette_purple = 0x7f060309;
        public static int palette_purple_container = 0x7f06030a;
        public static int palette_purple_on = 0x7f06030b;
        public static int palette_purple_on_container = 0x7f06030c;
        public static int palette_red = 0x7f06030d;
        public static int palette_red_container = 0x7f06030e;
        public static int palette_red_on = 0x7f06030f;
        public static int palette_red_on_container = 0x7f060310;
        public static int palette_teal = 0x7f060311;
        public static int palette_teal_container = 0x7f060312;
        public static int palette_teal_on = 0x7f060313;
        public static int palette_teal_on_container = 0x7f060314;
        public static int stroke_focus = 0x7f060323;
    }

    public static final class dimen {

        private dimen() {
        }

        public static int player_bottom_margin = 0x7f07033e;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int bg_card = 0x7f080079;
        public static int bg_chip = 0x7f08007a;
        public static int bg_dialog = 0x7f08007b;
        public static int bg_focus = 0x7f08007c;
        public static int bg_focus_round = 0x7f08007d;
        public static int bg_play_button = 0x7f08007e;
        public static int ic_arrow_back = 0x7f0800dd;
        public static int ic_close = 0x7f0800e7;
        public static int ic_cover_placeholder = 0x7f0800e8;
        public static int ic_download = 0x7f0800e9;
        public static int ic_equalizer = 0x7f0800ea;
        public static int ic_folder = 0x7f0800eb;
        public static int ic_launcher_foreground = 0x7f0800ed;
        public static int ic_more = 0x7f0800f1;
        public static int ic_pause = 0x7f0800f6;
        public static int ic_play = 0x7f0800f7;
        public static int ic_playlist = 0x7f0800f8;
        public static int ic_queue = 0x7f0800f9;
        public static int ic_refresh = 0x7f0800fa;
        public static int ic_repeat = 0x7f0800fb;
        public static int ic_repeat_one = 0x7f0800fc;
        public static int ic_search = 0x7f0800fd;
        public static int ic_server = 0x7f0800ff;
        public static int ic_settings = 0x7f080100;
        public static int ic_shuffle = 0x7f080101;
        public static int ic_skip_next = 0x7f080102;
        public static int ic_skip_previous = 0x7f080103;
    }

    public static final class id {

        private id() {
        }

        public static int appBar = 0x7f0a0051;
        public static int artArea = 0x7f0a0053;
        public static int artist = 0x7f0a0054;
        public static int audioPage = 0x7f0a0057;
        public static int bottomNav = 0x7f0a0063;
        public static int btnBack = 0x7f0a0068;
        public static int btnDownload = 0x7f0a0069;
        public static int btnEq = 0x7f0a006a;
        public static int btnLyricSearch = 0x7f0a006b;
        public static int btnLyrics = 0x7f0a006c;
        public static int btnNext = 0x7f0a006d;
        public static int btnPlay = 0x7f0a006e;
        public static int btnPrev = 0x7f0a006f;
        public static int btnQueue = 0x7f0a0070;
        public static int btnRepeat = 0x7f0a0071;
        public static int btnResetDir = 0x7f0a0072;
        public static int btnShuffle = 0x7f0a0073;
        public static int check = 0x7f0a0082;
        public static int clearLocalSearch = 0x7f0a0087;
        public static int clearSearch = 0x7f0a0088;
        public static int content = 0x7f0a0094;
        public static int count = 0x7f0a009a;
        public static int cover = 0x7f0a009c;
        public static int dacChip = 0x7f0a00a2;
        public static int downloadSelBtn = 0x7f0a00b7;
        public static int dur = 0x7f0a00c1;
        public static int empty = 0x7f0a00cb;
        public static int exitSelectBtn = 0x7f0a00d2;
        public static int list = 0x7f0a0144;
        public static int localEmpty = 0x7f0a0147;
        public static int localInfo = 0x7f0a0148;
        public static int localSearchInput = 0x7f0a0149;
        public static int locals = 0x7f0a014a;
        public static int lyricBox = 0x7f0a014b;
        public static int lyricEmpty = 0x7f0a014c;
        public static int lyricsScroll = 0x7f0a014d;
        public static int miniArtist = 0x7f0a016d;
        public static int miniBar = 0x7f0a016e;
        public static int miniCover = 0x7f0a016f;
        public static int miniPlay = 0x7f0a0170;
        public static int miniTitle = 0x7f0a0171;
        public static int more = 0x7f0a0178;
        public static int name = 0x7f0a0192;
        public static int nav_local = 0x7f0a0193;
        public static int nav_playlist = 0x7f0a0194;
        public static int nav_search = 0x7f0a0195;
        public static int netBack = 0x7f0a019d;
        public static int netBtn = 0x7f0a019e;
        public static int netInfo = 0x7f0a019f;
        public static int netList = 0x7f0a01a0;
        public static int netPath = 0x7f0a01a1;
        public static int newPlaylistBtn = 0x7f0a01a5;
        public static int nightDark = 0x7f0a01a6;
        public static int nightGroup = 0x7f0a01a7;
        public static int nightLight = 0x7f0a01a8;
        public static int nightSystem = 0x7f0a01a9;
        public static int normalBar = 0x7f0a01ae;
        public static int pageAudio = 0x7f0a01c9;
        public static int pageGeneral = 0x7f0a01ca;
        public static int pageLocal = 0x7f0a01cb;
        public static int pagePlaylist = 0x7f0a01cc;
        public static int pageSearch = 0x7f0a01cd;
        public static int pageTheme = 0x7f0a01ce;
        public static int paletteName = 0x7f0a01cf;
        public static int paletteRow = 0x7f0a01d0;
        public static int playAll = 0x7f0a01dc;
        public static int playlistEmpty = 0x7f0a01dd;
        public static int playlists = 0x7f0a01de;
        public static int pos = 0x7f0a01e0;
        public static int qualityBtn = 0x7f0a01e6;
        public static int qualityLabel = 0x7f0a01e7;
        public static int queueBtn = 0x7f0a01e8;
        public static int rate192 = 0x7f0a01ea;
        public static int rate441 = 0x7f0a01eb;
        public static int rate48 = 0x7f0a01ec;
        public static int rate96 = 0x7f0a01ed;
        public static int rateFollow = 0x7f0a01ee;
        public static int refreshLocal = 0x7f0a01f1;
        public static int results = 0x7f0a01f3;
        public static int rgRate = 0x7f0a01f5;
        public static int rowAbout = 0x7f0a01fb;
        public static int rowCacheUsage = 0x7f0a01fc;
        public static int rowClearCache = 0x7f0a01fd;
        public static int rowConcurrency = 0x7f0a01fe;
        public static int rowDac = 0x7f0a01ff;
        public static int rowDir = 0x7f0a0200;
        public static int rowImageMax = 0x7f0a0201;
        public static int rowLyricColor = 0x7f0a0202;
        public static int rowLyricSize = 0x7f0a0203;
        public static int rowPlugins = 0x7f0a0204;
        public static int rowQuality = 0x7f0a0205;
        public static int searchInput = 0x7f0a0211;
        public static int searchProgress = 0x7f0a0212;
        public static int seek = 0x7f0a021d;
        public static int selectAllBtn = 0x7f0a021e;
        public static int selectionBar = 0x7f0a0221;
        public static int selectionInfo = 0x7f0a0222;
        public static int settingsBtn = 0x7f0a0224;
        public static int status = 0x7f0a0247;
        public static int statusHint = 0x7f0a0248;
        public static int subtitle = 0x7f0a024e;
        public static int switchDebugLog = 0x7f0a0251;
        public static int switchNoProbe = 0x7f0a0252;
        public static int tabLocal = 0x7f0a0253;
        public static int tabLocalIcon = 0x7f0a0254;
        public static int tabLocalLabel = 0x7f0a0255;
        public static int tabPlaylist = 0x7f0a0257;
        public static int tabPlaylistIcon = 0x7f0a0258;
        public static int tabPlaylistLabel = 0x7f0a0259;
        public static int tabSearch = 0x7f0a025a;
        public static int tabSearchIcon = 0x7f0a025b;
        public static int tabSearchLabel = 0x7f0a025c;
        public static int tabs = 0x7f0a025d;
        public static int title = 0x7f0a027d;
        public static int toolbar = 0x7f0a0281;
        public static int tracks = 0x7f0a0285;
        public static int valueCacheUsage = 0x7f0a0296;
        public static int valueConcurrency = 0x7f0a0297;
        public static int valueDir = 0x7f0a0298;
        public static int valueImageMax = 0x7f0a0299;
        public static int valueLyricColor = 0x7f0a029a;
        public static int valueLyricSize = 0x7f0a029b;
        public static int valueQuality = 0x7f0a029c;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_about = 0x7f0d001c;
        public static int activity_dac = 0x7f0d001d;
        public static int activity_main = 0x7f0d001e;
        public static int activity_net_browser = 0x7f0d001f;
        public static int activity_player = 0x7f0d0020;
        public static int activity_playlist = 0x7f0d0021;
        public static int activity_settings = 0x7f0d0022;
        public static int item_playlist = 0x7f0d003f;
        public static int item_track = 0x7f0d0040;
        public static int settings_audio_page = 0x7f0d008f;
    }

    public static final class menu {

        private menu() {
        }

        public static int menu_bottom = 0x7f0f0000;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 0x7f100000;
    }

    public static final class string {

        private string() {
        }

        public static int about_abis = 0x7f12001b;
        public static int about_ai_body = 0x7f12001c;
        public static int about_ai_title = 0x7f12001d;
        public static int about_android = 0x7f12001e;
        public static int about_build = 0x7f12001f;
        public static int about_build_debug = 0x7f120020;
        public static int about_build_release = 0x7f120021;
        public static int about_changelog = 0x7f120022;
        public static int about_changelog_empty = 0x7f120023;
        public static int about_copy_link = 0x7f120024;
        public static int about_copyright = 0x7f120025;
        public static int about_copyright_body = 0x7f120026;
        public static int about_device = 0x7f120027;
        public static int about_gpl_body = 0x7f120028;
        public static int about_gpl_checklist = 0x7f120029;
        public static int about_gpl_copyright = 0x7f12002a;
        public static int about_gpl_title = 0x7f12002b;
        public static int about_license = 0x7f12002c;
        public static int about_license_apache = 0x7f12002d;
        public static int about_license_apache_full = 0x7f12002e;
        public static int about_license_apache_title = 0x7f12002f;
        public static int about_license_lgpl = 0x7f120030;
        public static int about_license_own = 0x7f120031;
        public static int about_link_copied = 0x7f120032;
        public static int about_open_third_party = 0x7f120033;
        public static int about_package = 0x7f120034;
        public static int about_source_link = 0x7f120035;
        public static int about_source_url = 0x7f120036;
        public static int about_theme = 0x7f120037;
        public static int about_third_party = 0x7f120038;
        public static int about_third_party_note = 0x7f120039;
        public static int about_third_party_title = 0x7f12003a;
        public static int about_version = 0x7f12003b;
        public static int about_version_code = 0x7f12003c;
        public static int about_version_name = 0x7f12003d;
        public static int add_next = 0x7f12003e;
        public static int add_to_playlist = 0x7f12003f;
        public static int added_next = 0x7f120040;
        public static int added_to_playlist = 0x7f120041;
        public static int app_name = 0x7f120043;
        public static int audio_mode_aaudio = 0x7f120045;
        public static int audio_mode_audiotrack = 0x7f120046;
        public static int audio_mode_dac = 0x7f120047;
        public static int audio_mode_default = 0x7f120048;
        public static int audio_mode_opensl = 0x7f120049;
        public static int audio_output_dac = 0x7f12004a;
        public static int audio_output_mode = 0x7f12004b;
        public static int audio_output_note = 0x7f12004c;
        public static int audio_output_rate = 0x7f12004d;
        public static int audio_output_status = 0x7f12004e;
        public static int audio_output_test = 0x7f12004f;
        public static int audio_rate_follow = 0x7f120050;
        public static int audio_rate_follow_value = 0x7f120051;
        public static int audio_status_abi = 0x7f120052;
        public static int audio_status_current = 0x7f120053;
        public static int audio_status_native = 0x7f120054;
        public static int audio_status_note = 0x7f120055;
        public static int audio_status_rate = 0x7f120056;
        public static int audio_test_aaudio = 0x7f120057;
        public static int audio_test_audiotrack = 0x7f120058;
        public static int audio_test_failed = 0x7f120059;
        public static int audio_test_ok = 0x7f12005a;
        public static int audio_test_opensl = 0x7f12005b;
        public static int audio_test_running = 0x7f12005c;
        public static int back = 0x7f12005d;
        public static int badge_downloaded = 0x7f12005e;
        public static int badge_playlist = 0x7f12005f;
        public static int buffering = 0x7f120066;
        public static int cache_clear_title = 0x7f120067;
        public static int cache_cleared = 0x7f120068;
        public static int cache_image_max = 0x7f120069;
        public static int cache_image_max_item = 0x7f12006a;
        public static int cache_item_all = 0x7f12006b;
        public static int cache_item_covers = 0x7f12006c;
        public static int cache_item_images = 0x7f12006d;
        public static int cache_item_links = 0x7f12006e;
        public static int cache_item_temps = 0x7f12006f;
        public static int cache_note = 0x7f120070;
        public static int cache_usage_title = 0x7f120071;
        public static int cancel = 0x7f120079;
        public static int clear = 0x7f12007d;
        public static int clear_finished = 0x7f12007e;
        public static int close = 0x7f120080;
        public static int concurrency_current = 0x7f120081;
        public static int concurrency_item = 0x7f120082;
        public static int concurrency_set = 0x7f120083;
        public static int concurrency_title = 0x7f120084;
        public static int cover = 0x7f120085;
        public static int crash_copied = 0x7f120086;
        public static int crash_copy = 0x7f120087;
        public static int crash_title = 0x7f120088;
        public static int dac_busy_or_audio = 0x7f120089;
        public static int dac_chip = 0x7f12008a;
        public static int dac_claim_fail = 0x7f12008b;
        public static int dac_claim_ok = 0x7f12008c;
        public static int dac_claim_pending = 0x7f12008d;
        public static int dac_depth = 0x7f12008e;
        public static int dac_depth_applied = 0x7f12008f;
        public static int dac_direct_done = 0x7f120090;
        public static int dac_direct_failed = 0x7f120091;
        public static int dac_direct_starting = 0x7f120092;
        public static int dac_direct_test = 0x7f120093;
        public static int dac_empty = 0x7f120094;
        public static int dac_entry_hint = 0x7f120095;
        public static int dac_exclusive = 0x7f120096;
        public static int dac_exclusive_fail = 0x7f120097;
        public static int dac_exclusive_ok = 0x7f120098;
        public static int dac_export_log = 0x7f120099;
        public static int dac_gain = 0x7f12009a;
        public static int dac_hint = 0x7f12009b;
        public static int dac_iso_missing = 0x7f12009c;
        public static int dac_iso_ok = 0x7f12009d;
        public static int dac_log_copied = 0x7f12009e;
        public static int dac_log_empty = 0x7f12009f;
        public static int dac_mode_bitperfect = 0x7f1200a0;
        public static int dac_mode_compat = 0x7f1200a1;
        public static int dac_mode_switch = 0x7f1200a2;
        public static int dac_native_missing = 0x7f1200a3;
        public static int dac_need_permission = 0x7f1200a4;
        public static int dac_no_device = 0x7f1200a5;
        public static int dac_no_feature_unit = 0x7f1200a6;
        public static int dac_no_stream = 0x7f1200a7;
        public static int dac_not_audio = 0x7f1200a8;
        public static int dac_not_probed = 0x7f1200a9;
        public static int dac_open_failed = 0x7f1200aa;
        public static int dac_options_follow = 0x7f1200ab;
        public static int dac_permission_asking = 0x7f1200ac;
        public static int dac_permission_denied = 0x7f1200ad;
        public static int dac_probe = 0x7f1200ae;
        public static int dac_probing = 0x7f1200af;
        public static int dac_rate_failed = 0x7f1200b0;
        public static int dac_rate_follow = 0x7f1200b1;
        public static int dac_rate_hz = 0x7f1200b2;
        public static int dac_rate_set = 0x7f1200b3;
        public static int dac_rates = 0x7f1200b4;
        public static int dac_route_off = 0x7f1200b5;
        public static int dac_route_on = 0x7f1200b6;
        public static int dac_route_toggle_off = 0x7f1200b7;
        public static int dac_route_toggle_on = 0x7f1200b8;
        public static int dac_sheet_buffer = 0x7f1200b9;
        public static int dac_sheet_buffer_value = 0x7f1200ba;
        public static int dac_sheet_depth = 0x7f1200bb;
        public static int dac_sheet_device = 0x7f1200bc;
        public static int dac_sheet_enable = 0x7f1200bd;
        public static int dac_sheet_error = 0x7f1200be;
        public static int dac_sheet_mode = 0x7f1200bf;
        public static int dac_sheet_no_device = 0x7f1200c0;
        public static int dac_sheet_off = 0x7f1200c1;
        public static int dac_sheet_rate = 0x7f1200c2;
        public static int dac_sheet_state = 0x7f1200c3;
        public static int dac_sheet_state_idle = 0x7f1200c4;
        public static int dac_sheet_title = 0x7f1200c5;
        public static int dac_sheet_volume = 0x7f1200c6;
        public static int dac_sheet_volume_hw = 0x7f1200c7;
        public static int dac_sheet_volume_sw = 0x7f1200c8;
        public static int dac_stream_error = 0x7f1200c9;
        public static int dac_stream_failed = 0x7f1200ca;
        public static int dac_stream_idle = 0x7f1200cb;
        public static int dac_stream_nourl = 0x7f1200cc;
        public static int dac_stream_paused = 0x7f1200cd;
        public static int dac_stream_play = 0x7f1200ce;
        public static int dac_stream_playing = 0x7f1200cf;
        public static int dac_stream_started = 0x7f1200d0;
        public static int dac_stream_starting = 0x7f1200d1;
        public static int dac_stream_stop = 0x7f1200d2;
        public static int dac_stream_stopped = 0x7f1200d3;
        public static int dac_stream_volume = 0x7f1200d4;
        public static int dac_title = 0x7f1200d5;
        public static int dac_unknown_device = 0x7f1200d6;
        public static int dac_volume = 0x7f1200d7;
        public static int dac_volume_failed = 0x7f1200d8;
        public static int dac_volume_keys = 0x7f1200d9;
        public static int dac_volume_set = 0x7f1200da;
        public static int delete_failed = 0x7f1200dc;
        public static int delete_local = 0x7f1200dd;
        public static int delete_local_confirm = 0x7f1200de;
        public static int delete_playlist = 0x7f1200df;
        public static int delete_playlist_confirm = 0x7f1200e0;
        public static int dir_ask_default = 0x7f1200e1;
        public static int dir_ask_message = 0x7f1200e2;
        public static int dir_ask_pick = 0x7f1200e3;
        public static int dir_ask_title = 0x7f1200e4;
        public static int download = 0x7f1200e5;
        public static int download_dir_changed = 0x7f1200e6;
        public static int download_dir_current = 0x7f1200e7;
        public static int download_dir_reset = 0x7f1200e8;
        public static int download_done = 0x7f1200e9;
        public static int download_enqueued = 0x7f1200ea;
        public static int download_enqueued_many = 0x7f1200eb;
        public static int download_failed = 0x7f1200ec;
        public static int download_selected = 0x7f1200ed;
        public static int download_short = 0x7f1200ee;
        public static int download_this = 0x7f1200ef;
        public static int downloading = 0x7f1200f0;
        public static int end_reached = 0x7f1200f1;
        public static int eq_bass = 0x7f1200f2;
        public static int eq_enable = 0x7f1200f3;
        public static int eq_preset = 0x7f1200f4;
        public static int eq_unavailable = 0x7f1200f5;
        public static int eq_virtualizer = 0x7f1200f6;
        public static int equalizer = 0x7f1200f7;
        public static int exit_select = 0x7f12010b;
        public static int limit_message = 0x7f120146;
        public static int limit_title = 0x7f120147;
        public static int link_source = 0x7f120148;
        public static int link_unsupported = 0x7f120149;
        public static int local_count = 0x7f12014a;
        public static int local_deleted = 0x7f12014b;
        public static int local_empty = 0x7f12014c;
        public static int local_format_reading = 0x7f12014d;
        public static int local_music = 0x7f12014e;
        public static int local_no_match = 0x7f12014f;
        public static int local_search_hint = 0x7f120150;
        public static int local_short = 0x7f120151;
        public static int lyric_applied = 0x7f120152;
        public static int lyric_color = 0x7f120153;
        public static int lyric_search = 0x7f120154;
        public static int lyric_search_empty = 0x7f120155;
        public static int lyric_search_title = 0x7f120156;
        public static int lyric_size = 0x7f120157;
        public static int lyric_size_item = 0x7f120158;
        public static int lyric_write_failed = 0x7f120159;
        public static int lyrics = 0x7f12015a;
        public static int multi_select = 0x7f1201c5;
        public static int nav_search = 0x7f1201c6;
        public static int net_auto = 0x7f1201c7;
        public static int net_auto_connecting = 0x7f1201c8;
        public static int net_auto_failed = 0x7f1201c9;
        public static int net_browse_title = 0x7f1201ca;
        public static int net_cancel = 0x7f1201cb;
        public static int net_close = 0x7f1201cc;
        public static int net_connect = 0x7f1201cd;
        public static int net_count = 0x7f1201ce;
        public static int net_failed = 0x7f1201cf;
        public static int net_folder = 0x7f1201d0;
        public static int net_host = 0x7f1201d1;
        public static int net_host_required = 0x7f1201d2;
        public static int net_loading = 0x7f1201d3;
        public static int net_manual = 0x7f1201d4;
        public static int net_not_connected = 0x7f1201d5;
        public static int net_ok = 0x7f1201d6;
        public static int net_parent = 0x7f1201d7;
        public static int net_pass = 0x7f1201d8;
        public static int net_path = 0x7f1201d9;
        public static int net_pick_title = 0x7f1201da;
        public static int net_port = 0x7f1201db;
        public static int net_server = 0x7f1201dc;
        public static int net_user = 0x7f1201dd;
        public static int new_playlist_hint = 0x7f1201de;
        public static int next = 0x7f1201df;
        public static int no_lyrics = 0x7f1201e0;
        public static int no_result = 0x7f1201e1;
        public static int nothing_selected = 0x7f1201e2;
        public static int open_warp = 0x7f1201e3;
        public static int pause = 0x7f1201e9;
        public static int play = 0x7f1201ea;
        public static int play_all = 0x7f1201eb;
        public static int play_failed = 0x7f1201ec;
        public static int play_now = 0x7f1201ed;
        public static int play_queue = 0x7f1201ee;
        public static int playing_now = 0x7f1201ef;
        public static int playlist_count = 0x7f1201f0;
        public static int playlist_default_name = 0x7f1201f1;
        public static int playlist_deleted = 0x7f1201f2;
        public static int playlist_empty = 0x7f1201f3;
        public static int playlist_missing = 0x7f1201f4;
        public static int playlist_new = 0x7f1201f5;
        public static int playlist_no_tracks = 0x7f1201f6;
        public static int playlist_renamed = 0x7f1201f7;
        public static int playlists = 0x7f1201f8;
        public static int plugins_active_changed = 0x7f1201f9;
        public static int plugins_active_default = 0x7f1201fa;
        public static int plugins_active_now = 0x7f1201fb;
        public static int plugins_builtin = 0x7f1201fc;
        public static int plugins_builtin_desc = 0x7f1201fd;
        public static int plugins_delete = 0x7f1201fe;
        public static int plugins_delete_fail = 0x7f1201ff;
        public static int plugins_deleted = 0x7f120200;
        public static int plugins_enabled = 0x7f120201;
        public static int plugins_enabled_count = 0x7f120202;
        public static int plugins_error = 0x7f120203;
        public static int plugins_hint = 0x7f120204;
        public static int plugins_import = 0x7f120205;
        public static int plugins_import_fail = 0x7f120206;
        public static int plugins_import_ok = 0x7f120207;
        public static int plugins_in_use = 0x7f120208;
        public static int plugins_title = 0x7f120209;
        public static int prev = 0x7f12020a;
        public static int previous = 0x7f12020b;
        public static int quality_prefix = 0x7f12020c;
        public static int quality_prefix_default = 0x7f12020d;
        public static int quality_title = 0x7f12020e;
        public static int queue = 0x7f12020f;
        public static int queue_change_dir = 0x7f120210;
        public static int queue_empty = 0x7f120211;
        public static int queue_playing_empty = 0x7f120212;
        public static int queue_title = 0x7f120213;
        public static int refresh = 0x7f120214;
        public static int remove_from_playlist = 0x7f120215;
        public static int removed_from_playlist = 0x7f120216;
        public static int rename_playlist = 0x7f120217;
        public static int repeat_all = 0x7f120218;
        public static int repeat_off = 0x7f120219;
        public static int repeat_one = 0x7f12021a;
        public static int retry = 0x7f12021b;
        public static int retrying = 0x7f12021c;
        public static int search = 0x7f12021d;
        public static int search_empty = 0x7f12021e;
        public static int search_failed = 0x7f12021f;
        public static int search_hint = 0x7f120220;
        public static int searching = 0x7f120223;
        public static int select_all = 0x7f120226;
        public static int select_playlist = 0x7f120227;
        public static int selected_n = 0x7f120228;
        public static int selected_none = 0x7f120229;
        public static int settings = 0x7f12022a;
        public static int settings_about = 0x7f12022b;
        public static int settings_audio_output = 0x7f12022c;
        public static int settings_cache = 0x7f12022d;
        public static int settings_dac = 0x7f12022e;
        public static int settings_dac_note = 0x7f12022f;
        public static int settings_debug_log = 0x7f120230;
        public static int settings_debug_log_note = 0x7f120231;
        public static int settings_dir = 0x7f120232;
        public static int settings_download = 0x7f120233;
        public static int settings_experiment = 0x7f120234;
        public static int settings_general = 0x7f120235;
        public static int settings_lyrics = 0x7f120236;
        public static int settings_no_probe = 0x7f120237;
        public static int settings_no_probe_note = 0x7f120238;
        public static int settings_note = 0x7f120239;
        public static int settings_playback = 0x7f12023a;
        public static int settings_plugins = 0x7f12023b;
        public static int settings_plugins_note = 0x7f12023c;
        public static int settings_theme = 0x7f12023d;
        public static int shuffle_off = 0x7f12023e;
        public static int shuffle_on = 0x7f12023f;
        public static int smb_found = 0x7f120242;
        public static int smb_none = 0x7f120243;
        public static int smb_row_sub = 0x7f120244;
        public static int smb_row_sub_ip = 0x7f120245;
        public static int smb_searching = 0x7f120246;
        public static int source_changed = 0x7f120247;
        public static int st_cancelled = 0x7f120248;
        public static int st_done = 0x7f120249;
        public static int st_downloading = 0x7f12024a;
        public static int st_failed = 0x7f12024b;
        public static int st_linking = 0x7f12024c;
        public static int st_saving = 0x7f12024d;
        public static int st_waiting = 0x7f12024e;
        public static int theme_color = 0x7f120250;
        public static int theme_dark = 0x7f120251;
        public static int theme_dark_mode = 0x7f120252;
        public static int theme_follow_system = 0x7f120253;
        public static int theme_light = 0x7f120254;
        public static int time_zero = 0x7f120255;
        public static int unknown = 0x7f120256;
        public static int warp_missing = 0x7f120257;
    }

    public static final class style {

        private style() {
        }

        public static int CoverShape = 0x7f130122;
        public static int CoverShapeSmall = 0x7f130123;
        public static int ThemeOverlay_MusicPlayer_Blue = 0x7f13030e;
        public static int ThemeOverlay_MusicPlayer_Green = 0x7f13030f;
        public static int ThemeOverlay_MusicPlayer_Orange = 0x7f130310;
        public static int ThemeOverlay_MusicPlayer_Purple = 0x7f130311;
        public static int ThemeOverlay_MusicPlayer_Red = 0x7f130312;
        public static int ThemeOverlay_MusicPlayer_Teal = 0x7f130313;
        public static int Theme_MusicPlayer = 0x7f13029b;
    }
}
