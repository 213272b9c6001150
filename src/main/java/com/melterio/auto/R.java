package com.melterio.auto;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int accent = 2131099673;
        public static int background = 2131099678;
        public static int primary = 2131100410;
        public static int primary_dark = 2131100411;
        public static int surface = 2131100426;
        public static int text_primary = 2131100433;
        public static int text_secondary = 2131100434;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_download = 2131230945;
        public static int ic_favorite = 2131230946;
        public static int ic_favorite_border = 2131230947;
        public static int ic_launcher_foreground = 2131230949;
        public static int ic_media_app = 2131230953;
        public static int ic_mic = 2131230954;
        public static int ic_music_note = 2131230959;
        public static int ic_offline_ready = 2131230960;
        public static int ic_pause = 2131230961;
        public static int ic_play = 2131230962;
        public static int ic_skip_next = 2131230964;
        public static int ic_skip_previous = 2131230965;
    }

    public static final class id {
        private id() {}

        public static int action_favorites = 2131361855;
        public static int action_settings = 2131361862;
        public static int activateButton = 2131361865;
        public static int appBar = 2131361878;
        public static int downloadButton = 2131361959;
        public static int errorText = 2131361983;
        public static int favoriteButton = 2131362039;
        public static int licenseInput = 2131362099;
        public static int miniPlayer = 2131362138;
        public static int nextButton = 2131362180;
        public static int nowPlayingArtist = 2131362189;
        public static int nowPlayingLabel = 2131362190;
        public static int nowPlayingTitle = 2131362191;
        public static int pasteUrlButton = 2131362220;
        public static int playPauseButton = 2131362226;
        public static int prevButton = 2131362234;
        public static int progressBar = 2131362235;
        public static int resultsList = 2131362243;
        public static int rootLayout = 2131362249;
        public static int searchButton = 2131362263;
        public static int searchInput = 2131362264;
        public static int searchInputLayout = 2131362265;
        public static int settingsContainer = 2131362281;
        public static int settingsRoot = 2131362282;
        public static int statusText = 2131362318;
        public static int subtitleText = 2131362324;
        public static int thumbnail = 2131362359;
        public static int titleText = 2131362363;
        public static int toolbar = 2131362366;
    }

    public static final class layout {
        private layout() {}

        public static int activity_license = 2131558428;
        public static int activity_main = 2131558429;
        public static int activity_settings = 2131558430;
        public static int item_song = 2131558461;
    }

    public static final class menu {
        private menu() {}

        public static int menu_main = 2131689472;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131755008;
        public static int ic_launcher_round = 2131755009;
    }

    public static final class string {
        private string() {}

        public static int added_favorite = 2131886107;
        public static int added_to_queue = 2131886108;
        public static int android_auto_youtube_summary = 2131886109;
        public static int android_auto_youtube_title = 2131886110;
        public static int app_name = 2131886112;
        public static int app_version = 2131886113;
        public static int app_version_summary = 2131886114;
        public static int app_version_value = 2131886115;
        public static int auto_play_on_connect = 2131886117;
        public static int auto_play_summary = 2131886118;
        public static int cache_only = 2131886125;
        public static int cache_only_summary = 2131886126;
        public static int cache_size = 2131886127;
        public static int cached_songs = 2131886128;
        public static int clear_cache = 2131886139;
        public static int create_folder = 2131886142;
        public static int create_folder_hint = 2131886143;
        public static int delete_folder = 2131886145;
        public static int delete_folder_confirm = 2131886146;
        public static int demo_tracks = 2131886147;
        public static int download_favorites_now = 2131886148;
        public static int download_favorites_now_summary = 2131886149;
        public static int download_favorites_started = 2131886150;
        public static int download_offline = 2131886151;
        public static int error_playback = 2131886171;
        public static int error_search = 2131886172;
        public static int extracting = 2131886227;
        public static int favorites = 2131886230;
        public static int favorites_add_to = 2131886231;
        public static int favorites_common = 2131886232;
        public static int favorites_empty = 2131886233;
        public static int favorites_folders_title = 2131886234;
        public static int folder_created = 2131886235;
        public static int folder_deleted = 2131886236;
        public static int folder_empty = 2131886237;
        public static int folder_renamed = 2131886238;
        public static int folder_saved = 2131886239;
        public static int hyperos_tip = 2131886241;
        public static int library_root = 2131886244;
        public static int license_activate = 2131886245;
        public static int license_already_used = 2131886246;
        public static int license_device_mismatch = 2131886247;
        public static int license_expired_code = 2131886248;
        public static int license_expired_subtitle = 2131886249;
        public static int license_expired_title = 2131886250;
        public static int license_expires_on = 2131886251;
        public static int license_hint = 2131886252;
        public static int license_invalid = 2131886253;
        public static int license_lifetime = 2131886254;
        public static int license_network_required = 2131886255;
        public static int license_not_active = 2131886256;
        public static int license_not_issued = 2131886257;
        public static int license_renew_subtitle = 2131886258;
        public static int license_renew_title = 2131886259;
        public static int license_revoked = 2131886260;
        public static int license_status = 2131886261;
        public static int license_status_summary = 2131886262;
        public static int license_subtitle = 2131886263;
        public static int license_success = 2131886264;
        public static int license_success_lifetime = 2131886265;
        public static int license_success_until = 2131886266;
        public static int license_title = 2131886267;
        public static int loading = 2131886268;
        public static int local_music = 2131886269;
        public static int next = 2131886376;
        public static int no_results = 2131886377;
        public static int notification_channel_name = 2131886379;
        public static int notification_text = 2131886380;
        public static int notification_title = 2131886381;
        public static int now_playing = 2131886382;
        public static int open_settings = 2131886383;
        public static int paste_url = 2131886385;
        public static int pause = 2131886390;
        public static int permission_notification_rationale = 2131886391;
        public static int play = 2131886392;
        public static int playlist_default = 2131886393;
        public static int playlist_loaded = 2131886394;
        public static int prefetch_wifi = 2131886396;
        public static int prefetch_wifi_summary = 2131886397;
        public static int previous = 2131886398;
        public static int queued_offline = 2131886399;
        public static int recent = 2131886400;
        public static int removed_favorite = 2131886401;
        public static int removed_offline = 2131886402;
        public static int rename_folder = 2131886403;
        public static int save = 2131886404;
        public static int search = 2131886405;
        public static int search_hint = 2131886406;
        public static int searching = 2131886409;
        public static int settings = 2131886412;
        public static int view_folder = 2131886419;
        public static int voice_listening = 2131886420;
        public static int voice_prompt = 2131886421;
        public static int voice_search = 2131886422;
        public static int voice_unavailable = 2131886423;
        public static int youtube_search = 2131886424;
    }

    public static final class style {
        private style() {}

        public static int Theme_MelteRioAuto = 2131952313;
    }

    public static final class xml {
        private xml() {}

        public static int automotive_app_desc = 2132082688;
        public static int preferences = 2132082689;
    }
}
