package com.example.hitv;

public final class R {

    private R() {}

    public static final class color {

        private color() {}

        public static int black = 2130903042;
        public static int purple_200 = 2130903054;
        public static int purple_500 = 2130903055;
        public static int purple_700 = 2130903056;
        public static int teal_200 = 2130903057;
        public static int teal_700 = 2130903058;
        public static int white = 2130903061;
    }

    public static final class drawable {

        private drawable() {}

        public static int ic_back = 2131034196;
        public static int ic_bookmark = 2131034197;
        public static int ic_browse = 2131034198;
        public static int ic_home = 2131034205;
        public static int ic_launcher_background = 2131034206;
        public static int ic_launcher_foreground = 2131034207;
        public static int ic_news = 2131034208;
        public static int ic_search = 2131034209;
        public static int ic_settings = 2131034210;
        public static int locker_check = 2131034211;
        public static int locker_close = 2131034212;
        public static int locker_lock = 2131034213;
        public static int news_discovery_art = 2131034214;
        public static int news_editorial_art = 2131034215;
        public static int news_offline_art = 2131034216;
        public static int tmdb_logo = 2131034230;
        public static int watch_fullscreen = 2131034231;
        public static int watch_pause = 2131034232;
        public static int watch_play = 2131034233;
    }

    public static final class layout {

        private layout() {}

        public static int watch_player = 2131296275;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;
    }

    public static final class plurals {

        private plurals() {}

        public static int discover_episode_count = 2131427328;
        public static int discover_title_count = 2131427329;
        public static int home_seasons = 2131427332;
    }

    public static final class raw {

        private raw() {}

        public static int tmdb_approved_logo = 2131492864;
    }

    public static final class string {

        private string() {}

        public static int account_back = 2131558400;
        public static int account_code = 2131558401;
        public static int account_code_error = 2131558402;
        public static int account_config_error = 2131558403;
        public static int account_create_account = 2131558404;
        public static int account_credentials_error = 2131558405;
        public static int account_email = 2131558406;
        public static int account_expired = 2131558407;
        public static int account_guest = 2131558408;
        public static int account_guest_hint = 2131558409;
        public static int account_have_account = 2131558410;
        public static int account_input_error = 2131558411;
        public static int account_limited = 2131558412;
        public static int account_local_data = 2131558413;
        public static int account_login = 2131558414;
        public static int account_logout = 2131558415;
        public static int account_network_error = 2131558416;
        public static int account_password = 2131558417;
        public static int account_password_hint = 2131558418;
        public static int account_profile = 2131558419;
        public static int account_register = 2131558420;
        public static int account_rights_notice = 2131558421;
        public static int account_service_error = 2131558422;
        public static int account_signed_in = 2131558423;
        public static int account_signed_out_offline = 2131558424;
        public static int account_storage_error = 2131558425;
        public static int account_title = 2131558426;
        public static int account_verified = 2131558427;
        public static int account_verify = 2131558428;
        public static int account_verify_intro = 2131558429;
        public static int app_name = 2131558433;
        public static int catalog_allow_local_access = 2131558441;
        public static int catalog_cached = 2131558442;
        public static int catalog_credits_close = 2131558443;
        public static int catalog_credits_title = 2131558444;
        public static int catalog_credits_visit = 2131558445;
        public static int catalog_empty = 2131558446;
        public static int catalog_error = 2131558447;
        public static int catalog_loading = 2131558448;
        public static int catalog_local_access = 2131558449;
        public static int catalog_not_configured = 2131558450;
        public static int catalog_refresh = 2131558451;
        public static int catalog_refresh_failed = 2131558452;
        public static int catalog_retry = 2131558453;
        public static int catalog_tmdb_notice = 2131558454;
        public static int discover_action = 2131558459;
        public static int discover_add_list = 2131558460;
        public static int discover_airing_today = 2131558461;
        public static int discover_all = 2131558462;
        public static int discover_all_categories = 2131558463;
        public static int discover_all_genres = 2131558464;
        public static int discover_animation = 2131558465;
        public static int discover_anime = 2131558466;
        public static int discover_arabic = 2131558467;
        public static int discover_back = 2131558468;
        public static int discover_browse = 2131558469;
        public static int discover_cast = 2131558470;
        public static int discover_catalog_only = 2131558471;
        public static int discover_clear_history = 2131558472;
        public static int discover_clear_search = 2131558473;
        public static int discover_comedy = 2131558474;
        public static int discover_crime = 2131558475;
        public static int discover_documentary = 2131558476;
        public static int discover_episode_number = 2131558477;
        public static int discover_episodes_empty = 2131558478;
        public static int discover_eyebrow = 2131558479;
        public static int discover_family = 2131558480;
        public static int discover_filtered_empty = 2131558481;
        public static int discover_genre_error = 2131558482;
        public static int discover_horror = 2131558483;
        public static int discover_indian = 2131558484;
        public static int discover_kids = 2131558485;
        public static int discover_korean = 2131558486;
        public static int discover_link_error = 2131558487;
        public static int discover_list_empty = 2131558488;
        public static int discover_list_error = 2131558489;
        public static int discover_list_limit = 2131558490;
        public static int discover_list_subtitle = 2131558491;
        public static int discover_load_more = 2131558492;
        public static int discover_metadata_fallback = 2131558493;
        public static int discover_movies = 2131558494;
        public static int discover_no_overview = 2131558495;
        public static int discover_no_playback = 2131558496;
        public static int discover_now_playing = 2131558497;
        public static int discover_on_the_air = 2131558498;
        public static int discover_overview = 2131558499;
        public static int discover_page_error = 2131558500;
        public static int discover_popular = 2131558501;
        public static int discover_rating = 2131558502;
        public static int discover_reality = 2131558503;
        public static int discover_recent_searches = 2131558504;
        public static int discover_refresh_accessibility = 2131558505;
        public static int discover_remove_list = 2131558506;
        public static int discover_reset_filters = 2131558507;
        public static int discover_save_error = 2131558508;
        public static int discover_saved = 2131558509;
        public static int discover_search_empty = 2131558510;
        public static int discover_search_filter = 2131558511;
        public static int discover_search_hint = 2131558512;
        public static int discover_search_intro = 2131558513;
        public static int discover_search_scope = 2131558514;
        public static int discover_season_number = 2131558515;
        public static int discover_seasons = 2131558516;
        public static int discover_section = 2131558517;
        public static int discover_see_all = 2131558518;
        public static int discover_specials = 2131558519;
        public static int discover_subtitle = 2131558520;
        public static int discover_top_rated = 2131558521;
        public static int discover_trailer = 2131558522;
        public static int discover_trailer_external = 2131558523;
        public static int discover_trailers = 2131558524;
        public static int discover_trending = 2131558525;
        public static int discover_turkish = 2131558526;
        public static int discover_tv = 2131558527;
        public static int discover_upcoming = 2131558528;
        public static int embed_back = 2131558530;
        public static int embed_blocked_link = 2131558531;
        public static int embed_demo_credit = 2131558532;
        public static int embed_demo_entry = 2131558533;
        public static int embed_denied = 2131558534;
        public static int embed_disabled = 2131558535;
        public static int embed_document_ready = 2131558536;
        public static int embed_error = 2131558537;
        public static int embed_expired = 2131558538;
        public static int embed_open_provider = 2131558539;
        public static int embed_options = 2131558540;
        public static int embed_provider_requirements = 2131558541;
        public static int embed_routing_context = 2131558542;
        public static int embed_routing_demo = 2131558543;
        public static int embed_sign_in = 2131558544;
        public static int embed_title = 2131558545;
        public static int embed_unavailable = 2131558546;
        public static int embed_vidsrc_provider = 2131558547;
        public static int home_close = 2131558600;
        public static int home_details = 2131558601;
        public static int home_duration_hours = 2131558602;
        public static int home_duration_hours_minutes = 2131558603;
        public static int home_duration_minutes = 2131558604;
        public static int home_featured = 2131558605;
        public static int home_film_label = 2131558606;
        public static int home_metadata_separator = 2131558607;
        public static int home_metadata_year = 2131558608;
        public static int home_movies = 2131558609;
        public static int home_movies_subtitle = 2131558610;
        public static int home_my_list_coming_soon = 2131558611;
        public static int home_nav_home = 2131558612;
        public static int home_nav_my_list = 2131558613;
        public static int home_nav_search = 2131558614;
        public static int home_open_details = 2131558615;
        public static int home_poster_metadata = 2131558616;
        public static int home_search_coming_soon = 2131558617;
        public static int home_series = 2131558618;
        public static int home_series_label = 2131558619;
        public static int home_series_subtitle = 2131558620;
        public static int home_tagline = 2131558621;
        public static int home_title_metadata = 2131558622;
        public static int live_loaded_count = 2131558625;
        public static int live_provider_check = 2131558626;
        public static int live_provider_ready = 2131558627;
        public static int live_provider_resolving = 2131558628;
        public static int live_source_cache = 2131558629;
        public static int live_source_live = 2131558630;
        public static int live_source_offline = 2131558631;
        public static int live_source_saved = 2131558632;
        public static int locker_action = 2131558633;
        public static int locker_checking = 2131558634;
        public static int locker_delay = 2131558635;
        public static int locker_demo_one = 2131558636;
        public static int locker_demo_one_detail = 2131558637;
        public static int locker_demo_two = 2131558638;
        public static int locker_demo_two_detail = 2131558639;
        public static int locker_disclosure = 2131558640;
        public static int locker_empty = 2131558641;
        public static int locker_entry = 2131558642;
        public static int locker_intro = 2131558643;
        public static int locker_language = 2131558644;
        public static int locker_modal_disclosure = 2131558645;
        public static int locker_modal_expired = 2131558646;
        public static int locker_modal_expiry = 2131558647;
        public static int locker_modal_information = 2131558648;
        public static int locker_modal_intro = 2131558649;
        public static int locker_modal_offline = 2131558650;
        public static int locker_modal_one = 2131558651;
        public static int locker_modal_one_action = 2131558652;
        public static int locker_modal_processing = 2131558653;
        public static int locker_modal_progress = 2131558654;
        public static int locker_modal_requirements = 2131558655;
        public static int locker_modal_simulation = 2131558656;
        public static int locker_modal_title = 2131558657;
        public static int locker_modal_two = 2131558658;
        public static int locker_modal_two_action = 2131558659;
        public static int locker_modal_verified = 2131558660;
        public static int locker_offline = 2131558661;
        public static int locker_privacy = 2131558662;
        public static int locker_privacy_title = 2131558663;
        public static int locker_retry = 2131558664;
        public static int locker_return = 2131558665;
        public static int locker_selected_server = 2131558666;
        public static int locker_server_detail = 2131558667;
        public static int locker_server_title = 2131558668;
        public static int locker_servers = 2131558669;
        public static int locker_simulation = 2131558670;
        public static int locker_steps = 2131558671;
        public static int locker_title = 2131558672;
        public static int locker_verified = 2131558673;
        public static int locker_waiting = 2131558674;
        public static int locker_watch_intro = 2131558675;
        public static int locker_why = 2131558676;
        public static int monetization_ad_consent = 2131558743;
        public static int monetization_ad_description = 2131558744;
        public static int monetization_ad_failed = 2131558745;
        public static int monetization_ad_load = 2131558746;
        public static int monetization_ad_loading = 2131558747;
        public static int monetization_ad_ready = 2131558748;
        public static int monetization_ad_rewarded = 2131558749;
        public static int monetization_ad_show = 2131558750;
        public static int monetization_ad_showing = 2131558751;
        public static int monetization_ad_title = 2131558752;
        public static int monetization_cancelled = 2131558753;
        public static int monetization_check = 2131558754;
        public static int monetization_close = 2131558755;
        public static int monetization_consent_blocked = 2131558756;
        public static int monetization_consent_loading = 2131558757;
        public static int monetization_disabled = 2131558758;
        public static int monetization_expired = 2131558759;
        public static int monetization_footer = 2131558760;
        public static int monetization_intro = 2131558761;
        public static int monetization_offers_description = 2131558762;
        public static int monetization_offers_failed = 2131558763;
        public static int monetization_offers_title = 2131558764;
        public static int monetization_optional = 2131558765;
        public static int monetization_pending = 2131558766;
        public static int monetization_play_sample = 2131558767;
        public static int monetization_privacy = 2131558768;
        public static int monetization_privacy_unavailable = 2131558769;
        public static int monetization_progress = 2131558770;
        public static int monetization_session = 2131558771;
        public static int monetization_skip = 2131558772;
        public static int monetization_start = 2131558773;
        public static int monetization_title = 2131558774;
        public static int monetization_verified = 2131558775;
        public static int monetization_view = 2131558776;
        public static int monetization_visits = 2131558777;
        public static int news_art_credit = 2131558779;
        public static int news_attribution = 2131558780;
        public static int news_back = 2131558781;
        public static int news_byline = 2131558782;
        public static int news_category = 2131558783;
        public static int news_category_guides = 2131558784;
        public static int news_category_updates = 2131558785;
        public static int news_empty_hint = 2131558786;
        public static int news_empty_title = 2131558787;
        public static int news_error = 2131558788;
        public static int news_fallback = 2131558789;
        public static int news_intro = 2131558790;
        public static int news_load_more = 2131558791;
        public static int news_loading = 2131558792;
        public static int news_read = 2131558793;
        public static int news_refresh = 2131558794;
        public static int news_retry = 2131558795;
        public static int news_saved = 2131558796;
        public static int news_title = 2131558797;
        public static int news_unavailable = 2131558798;
        public static int runtime_local_demo = 2131558802;
        public static int server_available = 2131558804;
        public static int server_button = 2131558805;
        public static int server_check_note = 2131558806;
        public static int server_close = 2131558807;
        public static int server_denied = 2131558808;
        public static int server_disabled = 2131558809;
        public static int server_embed = 2131558810;
        public static int server_expired = 2131558811;
        public static int server_failed = 2131558812;
        public static int server_failed_session = 2131558813;
        public static int server_list_empty = 2131558814;
        public static int server_list_error = 2131558815;
        public static int server_native = 2131558816;
        public static int server_no_resume = 2131558817;
        public static int server_owned_credit = 2131558818;
        public static int server_primary = 2131558819;
        public static int server_refresh = 2131558820;
        public static int server_title = 2131558821;
        public static int server_unavailable = 2131558822;
        public static int server_unsupported = 2131558823;
        public static int settings_about = 2131558824;
        public static int settings_about_description = 2131558825;
        public static int settings_auto_cleanup = 2131558826;
        public static int settings_auto_cleanup_hint = 2131558827;
        public static int settings_cache_cleared = 2131558828;
        public static int settings_cache_limits = 2131558829;
        public static int settings_cache_protected = 2131558830;
        public static int settings_cancel = 2131558831;
        public static int settings_clear_cache = 2131558832;
        public static int settings_clear_confirm = 2131558833;
        public static int settings_clear_confirmation = 2131558834;
        public static int settings_disk_usage = 2131558835;
        public static int settings_error = 2131558836;
        public static int settings_intro = 2131558837;
        public static int settings_language = 2131558838;
        public static int settings_language_hint = 2131558839;
        public static int settings_memory_usage = 2131558840;
        public static int settings_metadata_usage = 2131558841;
        public static int settings_storage = 2131558842;
        public static int settings_system_language = 2131558843;
        public static int settings_title = 2131558844;
        public static int unlock_attribution = 2131558855;
        public static int unlock_badge_offer = 2131558856;
        public static int unlock_checking = 2131558857;
        public static int unlock_content_button = 2131558858;
        public static int unlock_disclosure = 2131558859;
        public static int unlock_failed = 2131558860;
        public static int unlock_header_sub = 2131558861;
        public static int unlock_how = 2131558862;
        public static int unlock_howto_1 = 2131558863;
        public static int unlock_howto_2 = 2131558864;
        public static int unlock_howto_3 = 2131558865;
        public static int unlock_howto_4 = 2131558866;
        public static int unlock_howto_title = 2131558867;
        public static int unlock_intro = 2131558868;
        public static int unlock_kind_ads = 2131558869;
        public static int unlock_kind_buy = 2131558870;
        public static int unlock_kind_free = 2131558871;
        public static int unlock_kind_rent = 2131558872;
        public static int unlock_kind_subscription = 2131558873;
        public static int unlock_no_offers = 2131558874;
        public static int unlock_offer_return = 2131558875;
        public static int unlock_open = 2131558876;
        public static int unlock_open_offer = 2131558877;
        public static int unlock_privacy = 2131558878;
        public static int unlock_progress_label = 2131558879;
        public static int unlock_result_title = 2131558880;
        public static int unlock_retry = 2131558881;
        public static int unlock_service_count = 2131558882;
        public static int unlock_start = 2131558883;
        public static int unlock_stat_expires = 2131558884;
        public static int unlock_stat_services = 2131558885;
        public static int unlock_step_choose = 2131558886;
        public static int unlock_step_offers = 2131558887;
        public static int unlock_step_result = 2131558888;
        public static int unlock_tap_hint = 2131558889;
        public static int unlock_tasks_note = 2131558890;
        public static int unlock_title = 2131558891;
        public static int unlock_unavailable = 2131558892;
        public static int watch_audio = 2131558893;
        public static int watch_auto = 2131558894;
        public static int watch_continue = 2131558895;
        public static int watch_credits = 2131558896;
        public static int watch_demo_entry = 2131558897;
        public static int watch_demo_name = 2131558898;
        public static int watch_demo_notice = 2131558899;
        public static int watch_episode_context = 2131558900;
        public static int watch_episode_error = 2131558901;
        public static int watch_episodes = 2131558902;
        public static int watch_exit_fullscreen = 2131558903;
        public static int watch_format_error = 2131558904;
        public static int watch_forward_seconds = 2131558905;
        public static int watch_from_catalog = 2131558906;
        public static int watch_fullscreen = 2131558907;
        public static int watch_history = 2131558908;
        public static int watch_history_empty = 2131558909;
        public static int watch_loading = 2131558910;
        public static int watch_mark_watched = 2131558911;
        public static int watch_network_error = 2131558912;
        public static int watch_next = 2131558913;
        public static int watch_off = 2131558914;
        public static int watch_offline_sample = 2131558915;
        public static int watch_online_sample = 2131558916;
        public static int watch_original_demo = 2131558917;
        public static int watch_pause = 2131558918;
        public static int watch_play = 2131558919;
        public static int watch_play_again = 2131558920;
        public static int watch_playback_error = 2131558921;
        public static int watch_previous = 2131558922;
        public static int watch_provider_error = 2131558923;
        public static int watch_quality = 2131558924;
        public static int watch_resume = 2131558925;
        public static int watch_rewind_seconds = 2131558926;
        public static int watch_seek_position = 2131558927;
        public static int watch_seek_status = 2131558928;
        public static int watch_select_episode = 2131558929;
        public static int watch_source = 2131558930;
        public static int watch_source_denied = 2131558931;
        public static int watch_source_expired = 2131558932;
        public static int watch_storage_error = 2131558933;
        public static int watch_subtitles = 2131558934;
        public static int watch_title = 2131558935;
        public static int watch_try_demo = 2131558936;
        public static int watch_unavailable = 2131558937;
        public static int watch_unavailable_body = 2131558938;
        public static int watch_watched = 2131558939;
    }

    public static final class style {

        private style() {}

        public static int Theme_Hitv = 2131623977;
    }

    public static final class xml {

        private xml() {}

        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;
        public static int locales_config = 2131755010;
        public static int network_security_config = 2131755011;
    }
}
