/*
 * Maps resource names to the integer IDs that Android resource APIs take, with one nested class
 * per resource kind: layout, id, drawable, mipmap, string, plurals, dimen, color, raw, style and
 * xml. Every nested class is final, has a private constructor and holds only public static int
 * fields, so callers read values as AppResources.kind.name and never create objects. The fields
 * are not final, so they are not compile-time constants: other classes read them at run time,
 * switch case labels cannot use them, and an assignment anywhere changes the value for every
 * reader in the process. The class checks nothing itself; each number is only meaningful if it
 * equals the ID the package's resource table gives that resource.
 */
package com.evtalor.tv;

/** Resource IDs of the app's packaged resources. */
public final class AppResources {
    /**
     * The private constructor stops anyone creating an AppResources object, and because the class
     * is final it cannot be subclassed either; it has no instance state, so an instance would
     * serve no purpose. All access goes through the nested classes, and the kind class is part of
     * each reference. That matters because several names repeat across kinds with different
     * values, and only the kind class tells them apart.
     */
    private AppResources() {}

    /**
     * Layout IDs identify inflatable view trees. Activity.setContentView(int) and
     * LayoutInflater.inflate(int, ViewGroup, boolean) take one and build the views from the
     * packaged layout. The value is only a key: 2131623967 carries no view data. An inflater given
     * an ID with no layout behind it throws Resources.NotFoundException rather than returning an
     * empty view.
     */
    public static final class layout {
        private layout() {}
        /**
         * Declaration order here is not value order. activity_main is declared first, but its
         * value 2131623967 falls after activity_image_viewer (2131623964), activity_live_tv_player
         * (2131623965) and its texture variant (2131623966), and before activity_media_detail
         * (2131623968). The values climb with the alphabetical order of the names, so code must
         * reach each field by name and never by position.
         */
        public static int activity_main = 2131623967;
        public static int activity_image_viewer = 2131623964;
        /**
         * activity_live_tv_player (2131623965) and activity_live_tv_player_texture (2131623966)
         * are two separate layouts with two separate IDs. Choosing between them means passing the
         * other constant to the inflater; nothing in this class links the two.
         */
        public static int activity_live_tv_player = 2131623965;
        public static int activity_live_tv_player_texture = 2131623966;
        public static int activity_media_detail = 2131623968;
        public static int activity_media_player = 2131623969;
        public static int activity_media_player_texture = 2131623970;
        public static int activity_text_viewer = 2131623971;
        /**
         * card_protocol_status names a layout, not a view. Its value 2131623972 lies outside the
         * band of the id class, whose entries run from 2131427449 to 2131428037, such as
         * card_airplay (2131427460). So this value can be inflated, but searching a view tree for
         * it with findViewById will not find the views those id entries name.
         */
        public static int card_protocol_status = 2131623972;
        /**
         * The dialog layouts run from 2131623974 to 2131623979. Like every layout ID, each one is
         * only a template: every inflation produces a fresh set of view objects. State typed into
         * views from one inflation is not present in views from the next.
         */
        public static int dialog_add_iptv = 2131623974;
        public static int dialog_add_nfs = 2131623975;
        public static int dialog_add_smb = 2131623976;
        public static int dialog_add_source_chooser = 2131623977;
        public static int dialog_add_webdav = 2131623978;
        public static int dialog_password = 2131623979;
        /**
         * Each fragment_ layout also yields new view objects on every inflation. References kept
         * to views from an earlier inflation point to objects that are no longer shown once a
         * newer tree replaces them, so lookups have to be redone against the current tree.
         */
        public static int fragment_home = 2131623990;
        public static int fragment_media_browser = 2131623991;
        public static int fragment_remote = 2131623992;
        public static int fragment_settings = 2131623993;
        /**
         * item_media_entry (2131623996) and item_media_entry_row (2131623997) are distinct
         * layouts. A view inflated from one keeps no link to the other, so switching an entry from
         * one form to the other means inflating the other ID anew.
         */
        public static int item_media_entry = 2131623996;
        public static int item_media_entry_row = 2131623997;
        public static int item_media_source_card = 2131623998;
        public static int item_media_source_option = 2131623999;
        public static int item_media_source_section = 2131624000;
        /**
         * screen_waiting (2131624076) sits far above the dialog and item layouts in value but
         * needs no special handling; the size of the step between two IDs carries no meaning for
         * callers, who only pass the constant through.
         */
        public static int screen_waiting = 2131624076;
        public static int settings_action_row = 2131624080;
        public static int settings_section_header = 2131624081;
        public static int settings_toggle_row = 2131624082;
        public static int view_android_mirroring = 2131624085;
        public static int view_detail_chip = 2131624086;
    }

    /**
     * View IDs are looked up with View.findViewById or Activity.findViewById. These search the
     * current view tree by equality and return null when no view there carries the ID. A wrong or
     * stale constant therefore compiles and only shows up as a null at run time. For example,
     * findViewById(AppResources.id.media_list) searches for 2131427768 and returns null in any
     * tree whose layout gave no view that ID.
     */
    public static final class id {
        private id() {}
        /**
         * The btn_ IDs run from 2131427449 to 2131427453 in name order. Because lookups compare by
         * equality, a button is found only when its layout assigned it exactly one of these
         * values. Reassigning a field here at run time would make later lookups search for the new
         * number instead.
         */
        public static int btn_mirroring_sender = 2131427449;
        public static int btn_restart = 2131427450;
        public static int btn_start = 2131427451;
        public static int btn_stop = 2131427452;
        public static int btn_system_mirroring = 2131427453;
        /**
         * card_airplay, card_cast, card_dlna and card_miracast are view IDs inside an inflated
         * tree, not layouts. An ID is unique only as far as a layout keeps it so: if one tree
         * holds two views with the same ID, findViewById returns just one of them.
         */
        public static int card_airplay = 2131427460;
        public static int card_cast = 2131427461;
        public static int card_dlna = 2131427462;
        public static int card_miracast = 2131427463;
        public static int content_container = 2131427481;
        /**
         * The detail_ IDs run from 2131427504 to 2131427516. They are plain ints with no tie to
         * any one layout. Looking one up in a tree built from a layout that never declared it
         * returns null, not an error.
         */
        public static int detail_chips = 2131427504;
        public static int detail_fileinfo = 2131427505;
        public static int detail_filename = 2131427506;
        public static int detail_overview = 2131427507;
        public static int detail_play = 2131427508;
        public static int detail_restart = 2131427509;
        public static int detail_resume_progress = 2131427510;
        public static int detail_resume_row = 2131427511;
        public static int detail_resume_text = 2131427512;
        public static int detail_scrape_note = 2131427513;
        public static int detail_thumb = 2131427514;
        public static int detail_thumb_placeholder = 2131427515;
        public static int detail_title = 2131427516;
        public static int dot_protocol_status = 2131427535;
        public static int dot_service_state = 2131427536;
        /**
         * The header_ IDs (2131427651 to 2131427657) name views. The settings_section_ entries in
         * the string class (2131886669 to 2131886675) name text. Passing one of these view IDs to
         * getString does not yield a section title, because the two groups share no values.
         */
        public static int header_about = 2131427651;
        public static int header_airplay = 2131427652;
        public static int header_developer = 2131427653;
        public static int header_display = 2131427654;
        public static int header_license = 2131427655;
        public static int header_protocols = 2131427656;
        public static int header_service = 2131427657;
        public static int image_viewer_caption = 2131427670;
        public static int image_viewer_content = 2131427671;
        public static int img_protocol_icon = 2131427672;
        /**
         * iptv_scheme (2131427683), iptv_scheme_http (2131427684) and iptv_scheme_https
         * (2131427685) are three distinct view IDs. A view found through one is a different object
         * from views found through the others, even though their names share a prefix.
         */
        public static int iptv_name = 2131427682;
        public static int iptv_scheme = 2131427683;
        public static int iptv_scheme_http = 2131427684;
        public static int iptv_scheme_https = 2131427685;
        public static int iptv_url = 2131427686;
        public static int live_channel_group = 2131427733;
        public static int live_channel_name = 2131427734;
        public static int live_channel_number = 2131427735;
        public static int live_digits = 2131427736;
        public static int live_error = 2131427737;
        public static int live_info = 2131427738;
        /**
         * id.live_now_playing (2131427739) and string.live_now_playing (2131886244) share a name
         * but not a value. Both are plain ints, so the compiler accepts either where the other
         * belongs. Only the kind class in the reference keeps a view lookup from receiving a text
         * ID.
         */
        public static int live_now_playing = 2131427739;
        public static int live_player_view = 2131427740;
        public static int live_radio = 2131427741;
        /**
         * id.live_radio_icon (2131427742) has a namesake in the string class,
         * string.live_radio_icon (2131886246). A view lookup with the string value, or a text
         * lookup with this one, compiles but does not reach the intended resource.
         */
        public static int live_radio_icon = 2131427742;
        public static int live_radio_name = 2131427743;
        /**
         * id.media_add_source (2131427762) and string.media_add_source (2131886250) are another
         * same-name pair. When editing a reference, keep its kind class, because swapping the
         * class silently changes the number that reaches the API.
         */
        public static int media_add_source = 2131427762;
        /**
         * id.media_breadcrumb (2131427763) has the namesake string.media_breadcrumb (2131886271),
         * which differs by kind class alone. findViewById(AppResources.string.media_breadcrumb)
         * would search for 2131886271 and return null in a tree that only uses view IDs from this
         * class.
         */
        public static int media_breadcrumb = 2131427763;
        public static int media_entry_badge = 2131427764;
        public static int media_entry_detail = 2131427765;
        public static int media_entry_thumb = 2131427766;
        public static int media_entry_title = 2131427767;
        public static int media_list = 2131427768;
        public static int media_loading = 2131427769;
        public static int media_player_error = 2131427770;
        public static int media_player_resume = 2131427771;
        public static int media_player_title = 2131427772;
        public static int media_player_view = 2131427773;
        public static int media_sources_overview = 2131427774;
        public static int media_sources_sections = 2131427775;
        public static int media_status = 2131427776;
        /**
         * id.media_view_options (2131427777) and string.media_view_options (2131886435) repeat the
         * same-name pattern. Neither value is valid for the other kind.
         */
        public static int media_view_options = 2131427777;
        /**
         * The nav_ view IDs (2131427783 to 2131427789) and the nav_ entries of the string class
         * (2131886451 to 2131886454) are separate groups with non-overlapping values. One
         * identifies views and the other identifies text.
         */
        public static int nav_app_name = 2131427783;
        public static int nav_divider = 2131427784;
        public static int nav_item_home = 2131427785;
        public static int nav_item_media = 2131427786;
        public static int nav_item_remote = 2131427787;
        public static int nav_item_settings = 2131427788;
        public static int nav_panel = 2131427789;
        /**
         * nfs_uid (2131427801) and nfs_gid (2131427795) identify views, not numeric user or group
         * values. Any number a user enters has to be read from the view found with the ID; the
         * constant itself is never that number.
         */
        public static int nfs_export = 2131427794;
        public static int nfs_gid = 2131427795;
        public static int nfs_host = 2131427796;
        public static int nfs_name = 2131427797;
        public static int nfs_rescan = 2131427798;
        public static int nfs_scan_results = 2131427799;
        public static int nfs_scan_status = 2131427800;
        public static int nfs_uid = 2131427801;
        public static int option_cloud = 2131427814;
        public static int option_description = 2131427815;
        public static int option_icon = 2131427816;
        public static int option_live = 2131427817;
        public static int option_local = 2131427818;
        public static int option_name = 2131427819;
        public static int option_nas = 2131427820;
        public static int option_requirement = 2131427821;
        /**
         * password_first (2131427829) and password_second (2131427831) are two different views.
         * Comparing what they hold means looking up both; a single lookup can return at most one
         * of them.
         */
        public static int password_first = 2131427829;
        public static int password_message = 2131427830;
        public static int password_second = 2131427831;
        public static int protocol_cards_row = 2131427847;
        public static int remote_page_enable_global = 2131427851;
        public static int remote_page_enable_injection = 2131427852;
        public static int remote_page_enable_keyboard = 2131427853;
        public static int remote_page_qr = 2131427854;
        public static int remote_page_url = 2131427855;
        /**
         * The row_ IDs run from 2131427861 to 2131427882 and never equal any setting_ string
         * value, which lie above 2131886563. A settings row and its label text are therefore
         * reached through different classes and different APIs.
         */
        public static int row_about_support = 2131427861;
        public static int row_airplay = 2131427862;
        public static int row_cast = 2131427863;
        public static int row_check_update = 2131427864;
        public static int row_debug_overlay = 2131427866;
        public static int row_display_name = 2131427867;
        public static int row_dlna = 2131427868;
        public static int row_feedback = 2131427869;
        public static int row_force_high_res = 2131427870;
        public static int row_home_key = 2131427873;
        public static int row_license = 2131427874;
        public static int row_miracast = 2131427875;
        public static int row_mirror_audio = 2131427876;
        public static int row_mirror_compat = 2131427877;
        public static int row_pin_auth = 2131427878;
        public static int row_reset = 2131427879;
        public static int row_start_on_boot = 2131427880;
        public static int row_upload_logs = 2131427881;
        public static int row_version = 2131427882;
        public static int section_count = 2131427901;
        public static int section_dot = 2131427902;
        public static int section_row = 2131427903;
        public static int section_title = 2131427904;
        /**
         * smb_port (2131427923) identifies the port field's view, not a port number. Treating the
         * constant itself as a port would pass a value far above the 0 to 65535 TCP range, so the
         * number has to come from the view's content.
         */
        public static int smb_anonymous = 2131427917;
        public static int smb_browse_shares = 2131427918;
        public static int smb_domain = 2131427919;
        public static int smb_host = 2131427920;
        public static int smb_name = 2131427921;
        public static int smb_password = 2131427922;
        public static int smb_port = 2131427923;
        public static int smb_rescan = 2131427924;
        public static int smb_scan_results = 2131427925;
        public static int smb_scan_status = 2131427926;
        public static int smb_share = 2131427927;
        public static int smb_username = 2131427928;
        public static int source_icon = 2131427929;
        public static int source_name = 2131427930;
        public static int source_status = 2131427931;
        public static int source_status_dot = 2131427932;
        public static int source_stripe = 2131427933;
        public static int streaming_container = 2131427955;
        /**
         * switch_setting (2131427960), like text_setting_label and text_setting_subtitle, is a
         * view ID that a layout can reuse in several places. Each inflated copy then holds its own
         * view with that ID, and a lookup has to start from the right parent to reach the intended
         * one.
         */
        public static int switch_setting = 2131427960;
        public static int text_action_label = 2131427979;
        public static int text_action_status = 2131427980;
        public static int text_app_name = 2131427981;
        public static int text_device_label = 2131427982;
        public static int text_device_name = 2131427983;
        public static int text_display_name_value = 2131427984;
        public static int text_page_title = 2131427985;
        public static int text_protocol_detail = 2131427986;
        public static int text_protocol_name = 2131427987;
        public static int text_protocol_state = 2131427988;
        public static int text_service_state = 2131427989;
        public static int text_setting_label = 2131427990;
        public static int text_setting_subtitle = 2131427991;
        public static int text_subtitle = 2131427992;
        public static int text_system_mirroring = 2131427993;
        public static int text_version_value = 2131427994;
        public static int text_viewer_content = 2131427995;
        public static int text_viewer_loading = 2131427996;
        public static int text_viewer_scroll = 2131427997;
        public static int text_viewer_title = 2131427998;
        /**
         * id.trial_status_banner (2131428016) names a view. The drawables
         * trial_status_banner_background (2131230987) and trial_status_banner_warning_background
         * (2131230988) are separate entries in the drawable class. Giving the view ID to a
         * drawable API does not load either background.
         */
        public static int trial_status_banner = 2131428016;
        public static int webdav_name = 2131428033;
        public static int webdav_password = 2131428034;
        public static int webdav_preset = 2131428035;
        public static int webdav_url = 2131428036;
        /**
         * webdav_username (2131428037) is the last and highest value in the id class. The class's
         * values form a band from 2131427449 up to this one that no other kind class enters.
         */
        public static int webdav_username = 2131428037;
    }

    /**
     * Drawable IDs are resolved with Context.getDrawable(int), Resources.getDrawable(int, Theme)
     * or a View's setBackgroundResource(int). The field is the ID, not the drawable: 2131230799
     * only becomes an image once one of those calls loads it.
     */
    public static final class drawable {
        private drawable() {}
        public static int app_banner = 2131230799;
        public static int btn_control_selector = 2131230804;
        public static int focus_ring_selector = 2131230890;
        /**
         * The ic_ drawables run from ic_airplay (2131230891) to ic_stop (2131230908).
         * setImageResource(int) loads the drawable on the calling thread at the moment of the
         * call, so each new ID passed there causes a fresh resource lookup.
         */
        public static int ic_airplay = 2131230891;
        public static int ic_cast = 2131230898;
        public static int ic_chevron_right = 2131230899;
        public static int ic_dlna = 2131230900;
        public static int ic_miracast = 2131230901;
        public static int ic_notification = 2131230902;
        public static int ic_restart = 2131230903;
        public static int ic_source_cloud = 2131230904;
        public static int ic_source_live = 2131230905;
        public static int ic_source_local = 2131230906;
        public static int ic_source_nas = 2131230907;
        public static int ic_stop = 2131230908;
        public static int key_accent_selector = 2131230909;
        public static int key_selector = 2131230910;
        public static int media_badge_background = 2131230961;
        public static int media_source_dot = 2131230962;
        public static int media_source_option_selector = 2131230963;
        public static int media_source_stripe = 2131230964;
        public static int nav_item_selector = 2131230965;
        public static int player_label_background = 2131230979;
        public static int player_resume_background = 2131230980;
        /**
         * drawable.qr_card_background (2131230981) shares its name with color.qr_card_background
         * (2131099798). They are different resources with different values, so the kind class in
         * the reference decides which one an API receives.
         */
        public static int qr_card_background = 2131230981;
        public static int ready_panel_background = 2131230982;
        public static int status_dot = 2131230983;
        public static int trial_status_banner_background = 2131230987;
        public static int trial_status_banner_warning_background = 2131230988;
        /**
         * wechat_support_qr (2131230989) is the highest drawable value. The drawable band runs
         * from 2131230799 up to this entry and stays clear of every other kind class.
         */
        public static int wechat_support_qr = 2131230989;
    }

    /**
     * Mipmap IDs resolve through the same drawable APIs, for example Resources.getDrawable(int,
     * Theme). ic_launcher (2131689472) is the only entry in this class.
     */
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131689472;
    }

    /**
     * String IDs are turned into text by Context.getString(int) or TextView.setText(int). The
     * field itself is just a number: String.valueOf(AppResources.string.app_name) gives
     * "2131886123", not the app's name. Text built by concatenating a field therefore shows digits
     * instead of the intended words.
     */
    public static final class string {
        private string() {}
        /**
         * The accessibility_remote_ entries (2131886107 to 2131886109) open the string band, which
         * runs up to 2131886690 and does not overlap the band of any other kind class in this
         * file.
         */
        public static int accessibility_remote_description = 2131886107;
        public static int accessibility_remote_label = 2131886108;
        public static int accessibility_remote_summary = 2131886109;
        /**
         * action_restart, action_start and action_stop (2131886110 to 2131886112) hold label text.
         * They are distinct from the view IDs btn_restart, btn_start and btn_stop (2131427450 to
         * 2131427452), so setting a button's text and finding the button use different fields.
         */
        public static int action_restart = 2131886110;
        public static int action_start = 2131886111;
        public static int action_stop = 2131886112;
        public static int android_mirroring_checking = 2131886113;
        public static int android_mirroring_install_sender = 2131886114;
        public static int android_mirroring_open_failed = 2131886115;
        public static int android_mirroring_open_system = 2131886116;
        public static int android_mirroring_sender_qr = 2131886117;
        public static int android_mirroring_sender_steps = 2131886118;
        public static int android_mirroring_system_found = 2131886119;
        public static int android_mirroring_system_not_found = 2131886120;
        public static int android_mirroring_title = 2131886121;
        /**
         * app_name is 2131886123. Like every string here, it resolves at run time against the
         * device's current configuration, so the same ID can yield different text under different
         * locales.
         */
        public static int app_name = 2131886123;
        public static int content_desc_airplay_icon = 2131886131;
        public static int content_desc_cast_icon = 2131886132;
        public static int content_desc_dlna_icon = 2131886133;
        public static int content_desc_miracast_icon = 2131886134;
        public static int content_desc_status_dot = 2131886135;
        public static int error_cast_unavailable = 2131886136;
        public static int error_mdns_failed = 2131886137;
        public static int error_network_unavailable = 2131886138;
        public static int error_wifi_p2p_unavailable = 2131886139;
        public static int home_connection_hint = 2131886192;
        public static int home_device_visible_as = 2131886193;
        public static int home_title = 2131886194;
        public static int license_gate_enter_key = 2131886233;
        public static int license_gate_message = 2131886234;
        public static int license_gate_title = 2131886235;
        public static int license_revoked_notice = 2131886236;
        public static int live_channel_hint = 2131886237;
        public static int live_channel_list_title = 2131886238;
        public static int live_epg_empty = 2131886239;
        public static int live_epg_title = 2131886240;
        public static int live_group_all = 2131886241;
        public static int live_group_list_title = 2131886242;
        public static int live_no_source = 2131886243;
        public static int live_now_playing = 2131886244;
        public static int live_playback_failed = 2131886245;
        public static int live_radio_icon = 2131886246;
        /**
         * Each media_add_*_title entry differs from its media_edit_*_title counterpart, for
         * example media_add_smb_title (2131886249) and media_edit_smb_title (2131886289). Adding
         * and editing the same kind of source therefore reach separate resources.
         */
        public static int media_add_iptv_title = 2131886247;
        public static int media_add_nfs_title = 2131886248;
        public static int media_add_smb_title = 2131886249;
        public static int media_add_source = 2131886250;
        public static int media_add_source_subtitle = 2131886251;
        public static int media_add_source_title = 2131886252;
        public static int media_add_webdav_title = 2131886253;
        public static int media_apk_download_failed = 2131886254;
        public static int media_apk_downloading = 2131886255;
        public static int media_apk_install_action = 2131886256;
        public static int media_apk_install_message = 2131886257;
        public static int media_apk_install_title = 2131886258;
        public static int media_apk_source_unsupported = 2131886259;
        public static int media_apk_unknown_sources = 2131886260;
        public static int media_audio_unsupported = 2131886261;
        public static int media_badge_audio = 2131886262;
        public static int media_badge_file = 2131886263;
        public static int media_badge_folder = 2131886264;
        public static int media_badge_group = 2131886265;
        public static int media_badge_image = 2131886266;
        public static int media_badge_live = 2131886267;
        public static int media_badge_local = 2131886268;
        public static int media_badge_private = 2131886269;
        public static int media_badge_video = 2131886270;
        /**
         * string.media_breadcrumb (2131886271) is the text counterpart of the view ID
         * id.media_breadcrumb (2131427763). Setting the breadcrumb's text and finding its view
         * need both fields, each from its own kind class.
         */
        public static int media_breadcrumb = 2131886271;
        public static int media_chevron = 2131886272;
        public static int media_default_unix_id = 2131886273;
        public static int media_detail_modified = 2131886274;
        public static int media_detail_play = 2131886275;
        public static int media_detail_rating = 2131886276;
        public static int media_detail_restart = 2131886277;
        public static int media_detail_resume = 2131886278;
        public static int media_detail_resume_at = 2131886279;
        public static int media_detail_scrape_pending = 2131886280;
        public static int media_detail_thumb_description = 2131886281;
        public static int media_detail_thumb_loading = 2131886282;
        public static int media_directory = 2131886283;
        public static int media_document_copy_failed = 2131886284;
        public static int media_document_no_viewer = 2131886285;
        public static int media_edit_iptv_title = 2131886286;
        public static int media_edit_local_title = 2131886287;
        public static int media_edit_nfs_title = 2131886288;
        public static int media_edit_smb_title = 2131886289;
        public static int media_edit_source = 2131886290;
        public static int media_edit_webdav_title = 2131886291;
        public static int media_empty_directory = 2131886292;
        public static int media_error_mount_failed = 2131886293;
        public static int media_error_nfs_denied = 2131886294;
        public static int media_error_not_found = 2131886295;
        public static int media_error_permission = 2131886296;
        public static int media_error_refused = 2131886297;
        public static int media_error_timeout = 2131886298;
        public static int media_error_unauthorized = 2131886299;
        public static int media_error_unreachable = 2131886300;
        public static int media_file_not_playable = 2131886301;
        public static int media_file_picker_missing = 2131886302;
        public static int media_image_caption = 2131886303;
        public static int media_image_load_failed = 2131886304;
        public static int media_image_viewer_description = 2131886305;
        /**
         * media_iptv_channel_count is a plain string (2131886355), while
         * plurals.media_iptv_group_channels (2131755010) is a quantity resource. Only the plurals
         * entry selects a grammatical form by count; passing it to getString instead of
         * getQuantityString does not apply that selection.
         */
        public static int media_iptv_channel_count = 2131886306;
        public static int media_iptv_dialog_hint = 2131886307;
        public static int media_iptv_group_all = 2131886308;
        public static int media_iptv_group_other = 2131886309;
        public static int media_iptv_load_failed = 2131886310;
        public static int media_iptv_name = 2131886311;
        public static int media_iptv_no_channels = 2131886312;
        public static int media_iptv_url = 2131886313;
        public static int media_iptv_using_cache = 2131886314;
        public static int media_license_required_message = 2131886315;
        public static int media_license_required_title = 2131886316;
        public static int media_load_failed = 2131886317;
        public static int media_local_permission_failed = 2131886318;
        public static int media_local_persist_failed = 2131886319;
        public static int media_local_storage = 2131886320;
        public static int media_nas_protocol = 2131886321;
        public static int media_nfs_choice = 2131886322;
        public static int media_nfs_connection_failed = 2131886323;
        public static int media_nfs_default_name = 2131886324;
        public static int media_nfs_dialog_hint = 2131886325;
        public static int media_nfs_export_hint = 2131886326;
        public static int media_nfs_export_label = 2131886327;
        public static int media_nfs_exports_back = 2131886328;
        public static int media_nfs_exports_header = 2131886329;
        public static int media_nfs_exports_loading = 2131886330;
        public static int media_nfs_exports_none = 2131886331;
        public static int media_nfs_exports_ready = 2131886332;
        public static int media_nfs_gid = 2131886333;
        public static int media_nfs_host_hint = 2131886334;
        public static int media_nfs_host_label = 2131886335;
        public static int media_nfs_ids_label = 2131886336;
        public static int media_nfs_name = 2131886337;
        public static int media_nfs_name_label = 2131886338;
        public static int media_nfs_scan_none = 2131886339;
        public static int media_nfs_scan_pick_hint = 2131886340;
        public static int media_nfs_scan_rescan = 2131886341;
        public static int media_nfs_scan_section = 2131886342;
        public static int media_nfs_scanning = 2131886343;
        public static int media_nfs_uid = 2131886344;
        public static int media_no_sources = 2131886345;
        public static int media_option_cloud_desc = 2131886346;
        public static int media_option_cloud_name = 2131886347;
        public static int media_option_cloud_req = 2131886348;
        public static int media_option_live_desc = 2131886349;
        public static int media_option_live_name = 2131886350;
        public static int media_option_live_req = 2131886351;
        public static int media_option_local_desc = 2131886352;
        public static int media_option_local_name = 2131886353;
        public static int media_option_local_req = 2131886354;
        public static int media_option_nas_desc = 2131886355;
        public static int media_option_nas_name = 2131886356;
        public static int media_option_nas_req = 2131886357;
        public static int media_playback_failed = 2131886358;
        public static int media_privacy_breadcrumb = 2131886359;
        public static int media_privacy_create_message = 2131886360;
        public static int media_privacy_create_title = 2131886361;
        public static int media_privacy_empty = 2131886362;
        public static int media_privacy_enter_message = 2131886363;
        public static int media_privacy_hidden = 2131886364;
        public static int media_privacy_hide_file = 2131886365;
        public static int media_privacy_hide_folder = 2131886366;
        public static int media_privacy_mismatch = 2131886367;
        public static int media_privacy_none_yet = 2131886368;
        public static int media_privacy_password_confirm_hint = 2131886369;
        public static int media_privacy_password_hint = 2131886370;
        public static int media_privacy_too_short = 2131886371;
        public static int media_privacy_unhide = 2131886372;
        public static int media_privacy_view = 2131886373;
        public static int media_privacy_wrong = 2131886374;
        public static int media_read_only_hint = 2131886375;
        public static int media_remove = 2131886376;
        public static int media_remove_source_message = 2131886377;
        public static int media_remove_source_title = 2131886378;
        public static int media_resume_notice = 2131886379;
        public static int media_save = 2131886380;
        public static int media_scheme_http = 2131886381;
        public static int media_scheme_https = 2131886382;
        public static int media_section_cloud = 2131886383;
        public static int media_section_live = 2131886384;
        public static int media_section_local = 2131886385;
        public static int media_section_nas = 2131886386;
        public static int media_smb_anonymous = 2131886387;
        public static int media_smb_browse_shares = 2131886388;
        public static int media_smb_choice = 2131886389;
        public static int media_smb_connection_failed = 2131886390;
        public static int media_smb_devices_back = 2131886391;
        public static int media_smb_domain = 2131886392;
        public static int media_smb_guest_disabled = 2131886393;
        public static int media_smb_hint = 2131886394;
        public static int media_smb_host = 2131886395;
        public static int media_smb_name = 2131886396;
        public static int media_smb_password = 2131886397;
        public static int media_smb_pick_device = 2131886398;
        public static int media_smb_pick_share = 2131886399;
        public static int media_smb_port = 2131886400;
        public static int media_smb_port_invalid = 2131886401;
        public static int media_smb_rescan = 2131886402;
        public static int media_smb_scan_none = 2131886403;
        public static int media_smb_scanning = 2131886404;
        public static int media_smb_share = 2131886405;
        public static int media_smb_share_missing = 2131886406;
        public static int media_smb_shares_empty = 2131886407;
        public static int media_smb_shares_failed = 2131886408;
        public static int media_smb_shares_loading = 2131886409;
        public static int media_smb_username = 2131886410;
        /**
         * The four media_sort_ entries (2131886411 to 2131886414) and media_sort_title
         * (2131886415) are separate strings. Picking a sort label means picking one of the four
         * constants; none of the values is derived from another.
         */
        public static int media_sort_name_asc = 2131886411;
        public static int media_sort_name_desc = 2131886412;
        public static int media_sort_time_asc = 2131886413;
        public static int media_sort_time_desc = 2131886414;
        public static int media_sort_title = 2131886415;
        public static int media_sources = 2131886416;
        /**
         * The media_status_ entries (2131886417 to 2131886425) are fixed texts. Each status that
         * gets shown maps to one constant, and nothing in this class enforces which constant goes
         * with which state.
         */
        public static int media_status_checking = 2131886417;
        public static int media_status_cloud_locked = 2131886418;
        public static int media_status_live_channels = 2131886419;
        public static int media_status_live_unloaded = 2131886420;
        public static int media_status_local_missing = 2131886421;
        public static int media_status_local_ok = 2131886422;
        public static int media_status_offline = 2131886423;
        public static int media_status_online = 2131886424;
        public static int media_status_timeout = 2131886425;
        public static int media_test_and_save = 2131886426;
        public static int media_testing = 2131886427;
        public static int media_text_hint = 2131886428;
        public static int media_text_load_failed = 2131886429;
        public static int media_text_truncated = 2131886430;
        public static int media_unnamed_file = 2131886431;
        public static int media_video_unsupported = 2131886432;
        public static int media_view_grid = 2131886433;
        public static int media_view_list = 2131886434;
        public static int media_view_options = 2131886435;
        public static int media_webdav_connection_failed = 2131886436;
        public static int media_webdav_dialog_hint = 2131886437;
        public static int media_webdav_license_required_message = 2131886438;
        public static int media_webdav_license_required_title = 2131886439;
        public static int media_webdav_name = 2131886440;
        public static int media_webdav_password = 2131886441;
        public static int media_webdav_preset_alist = 2131886442;
        public static int media_webdav_preset_alist_tip = 2131886443;
        public static int media_webdav_preset_custom = 2131886444;
        public static int media_webdav_preset_infinicloud = 2131886445;
        public static int media_webdav_preset_infinicloud_tip = 2131886446;
        public static int media_webdav_preset_nutstore = 2131886447;
        public static int media_webdav_preset_nutstore_tip = 2131886448;
        public static int media_webdav_url = 2131886449;
        public static int media_webdav_username = 2131886450;
        public static int nav_home = 2131886451;
        public static int nav_media = 2131886452;
        public static int nav_remote = 2131886453;
        public static int nav_settings = 2131886454;
        public static int notification_channel_description = 2131886455;
        public static int notification_channel_name = 2131886456;
        public static int notification_status_running = 2131886457;
        public static int notification_status_stopped = 2131886458;
        public static int notification_status_streaming = 2131886459;
        public static int now_playing_audio = 2131886460;
        public static int now_playing_from = 2131886461;
        public static int pairing_pin_hint = 2131886463;
        public static int pairing_pin_title = 2131886464;
        public static int permission_read_phone_remote_description = 2131886465;
        public static int permission_read_phone_remote_label = 2131886466;
        public static int phone_remote_disable_global = 2131886467;
        public static int phone_remote_disable_injection = 2131886468;
        public static int phone_remote_disable_keyboard = 2131886469;
        public static int phone_remote_enable_global = 2131886470;
        public static int phone_remote_enable_injection = 2131886471;
        public static int phone_remote_enable_keyboard = 2131886472;
        public static int phone_remote_global_disable_message = 2131886473;
        public static int phone_remote_global_enable_message = 2131886474;
        public static int phone_remote_global_enable_title = 2131886475;
        public static int phone_remote_global_navigate = 2131886476;
        public static int phone_remote_global_no_settings = 2131886477;
        public static int phone_remote_global_open_settings = 2131886478;
        public static int phone_remote_global_ready_title = 2131886479;
        public static int phone_remote_global_restart_failed = 2131886480;
        public static int phone_remote_global_restart_message = 2131886481;
        public static int phone_remote_global_restart_now = 2131886482;
        public static int phone_remote_global_restart_title = 2131886483;
        public static int phone_remote_global_stale_message = 2131886484;
        public static int phone_remote_global_stale_title = 2131886485;
        public static int phone_remote_global_turn_off = 2131886486;
        public static int phone_remote_hint = 2131886487;
        public static int phone_remote_injection_off_message = 2131886488;
        public static int phone_remote_keyboard_disable_message = 2131886489;
        public static int phone_remote_keyboard_enable_message = 2131886490;
        public static int phone_remote_keyboard_enable_title = 2131886491;
        public static int phone_remote_keyboard_open_settings = 2131886492;
        public static int phone_remote_keyboard_open_tv_settings = 2131886493;
        public static int phone_remote_keyboard_ready_message = 2131886494;
        public static int phone_remote_keyboard_ready_title = 2131886495;
        public static int phone_remote_keyboard_select_message = 2131886496;
        public static int phone_remote_keyboard_select_title = 2131886497;
        public static int phone_remote_keyboard_settings_fallback_message = 2131886498;
        public static int phone_remote_keyboard_settings_fallback_title = 2131886499;
        public static int phone_remote_keyboard_settings_unavailable = 2131886500;
        public static int phone_remote_keyboard_switch = 2131886501;
        public static int phone_remote_qr_description = 2131886502;
        public static int phone_remote_title = 2131886503;
        public static int phone_remote_url = 2131886504;
        public static int phone_remote_waiting = 2131886505;
        public static int player_error_decoder = 2131886506;
        public static int player_error_io = 2131886507;
        public static int player_error_parsing = 2131886508;
        public static int player_no_subtitle_tracks = 2131886509;
        public static int player_setting_audio_track = 2131886510;
        public static int player_setting_compat_rendering = 2131886511;
        public static int player_setting_off = 2131886512;
        public static int player_setting_on = 2131886513;
        public static int player_setting_speed = 2131886514;
        public static int player_setting_subtitle_size = 2131886515;
        public static int player_setting_subtitle_track = 2131886516;
        public static int player_settings_title = 2131886517;
        public static int player_speed_normal = 2131886518;
        public static int player_subtitle_off = 2131886519;
        public static int player_subtitle_size_large = 2131886520;
        public static int player_subtitle_size_normal = 2131886521;
        public static int player_subtitle_size_small = 2131886522;
        public static int player_track_number = 2131886523;
        /**
         * string.protocol_airplay (2131886524) and color.protocol_airplay (2131099795) share a
         * name, as do the cast and miracast pairs. The string gives text and the color gives a
         * color, so the kind class in the reference picks the API that applies.
         */
        public static int protocol_airplay = 2131886524;
        public static int protocol_cast = 2131886525;
        public static int protocol_detail_connected = 2131886526;
        public static int protocol_detail_disabled = 2131886527;
        public static int protocol_detail_error = 2131886528;
        public static int protocol_detail_trial_expired = 2131886529;
        public static int protocol_detail_unlicensed = 2131886530;
        public static int protocol_detail_verification_pending = 2131886531;
        public static int protocol_detail_waiting = 2131886532;
        public static int protocol_dlna = 2131886533;
        public static int protocol_miracast = 2131886534;
        /**
         * The protocol_state_ entries (2131886535 to 2131886539) and the protocol_detail_ entries
         * (2131886526 to 2131886532) are independent strings. Each shown state and detail takes
         * its own lookup.
         */
        public static int protocol_state_advertising = 2131886535;
        public static int protocol_state_connected = 2131886536;
        public static int protocol_state_disabled = 2131886537;
        public static int protocol_state_error = 2131886538;
        public static int protocol_state_unlicensed = 2131886539;
        public static int remote_command_requires_license = 2131886540;
        public static int remote_keyboard_candidate_page = 2131886541;
        public static int remote_keyboard_hint_phone = 2131886542;
        public static int remote_keyboard_hint_phone_ready = 2131886543;
        public static int remote_keyboard_hint_pinyin = 2131886544;
        public static int remote_keyboard_key_backspace = 2131886545;
        public static int remote_keyboard_key_chinese = 2131886546;
        public static int remote_keyboard_key_english = 2131886547;
        public static int remote_keyboard_key_enter = 2131886548;
        public static int remote_keyboard_key_letters = 2131886549;
        public static int remote_keyboard_key_shift = 2131886550;
        public static int remote_keyboard_key_space = 2131886551;
        public static int remote_keyboard_key_switch = 2131886552;
        public static int remote_keyboard_key_symbols = 2131886553;
        public static int remote_keyboard_name = 2131886554;
        public static int remote_keyboard_pinyin_idle = 2131886555;
        public static int section_controls = 2131886557;
        public static int section_phone_remote = 2131886558;
        public static int section_protocols = 2131886559;
        /**
         * service_state_error, _restarting, _running and _stopped (2131886560 to 2131886563) are
         * four distinct strings. Their values follow name order, not any order of states.
         */
        public static int service_state_error = 2131886560;
        public static int service_state_restarting = 2131886561;
        public static int service_state_running = 2131886562;
        public static int service_state_stopped = 2131886563;
        /**
         * The setting_ strings span 2131886564 to 2131886668. Because these fields are not final,
         * code comparing a value against one of them with == compares against whatever the field
         * holds at that moment, not a number fixed at compile time.
         */
        public static int setting_about_open_website = 2131886564;
        public static int setting_about_support = 2131886565;
        public static int setting_about_support_message = 2131886566;
        public static int setting_about_support_summary = 2131886567;
        public static int setting_airplay_enabled = 2131886568;
        public static int setting_airplay_subtitle = 2131886569;
        public static int setting_cast_enabled = 2131886570;
        public static int setting_cast_subtitle = 2131886571;
        public static int setting_check_update = 2131886572;
        public static int setting_check_update_available = 2131886573;
        public static int setting_check_update_checking = 2131886574;
        public static int setting_check_update_current = 2131886575;
        public static int setting_check_update_failed = 2131886576;
        public static int setting_check_update_ready = 2131886577;
        public static int setting_check_update_requires_license = 2131886578;
        public static int setting_check_update_unofficial = 2131886579;
        public static int setting_debug_overlay = 2131886580;
        public static int setting_debug_overlay_subtitle = 2131886581;
        public static int setting_display_name = 2131886582;
        public static int setting_display_name_collision_note = 2131886583;
        public static int setting_display_name_dialog_hint = 2131886584;
        public static int setting_display_name_reset = 2131886585;
        public static int setting_display_name_system_default = 2131886586;
        public static int setting_dlna_enabled = 2131886587;
        public static int setting_dlna_subtitle = 2131886588;
        public static int setting_feedback = 2131886589;
        public static int setting_feedback_creating = 2131886590;
        public static int setting_feedback_failed = 2131886591;
        public static int setting_feedback_message = 2131886592;
        public static int setting_feedback_qr_message = 2131886593;
        public static int setting_feedback_qr_title = 2131886594;
        public static int setting_feedback_summary = 2131886595;
        public static int setting_feedback_title = 2131886596;
        public static int setting_feedback_with_logs = 2131886597;
        public static int setting_feedback_without_logs = 2131886598;
        public static int setting_force_high_res = 2131886599;
        public static int setting_force_high_res_subtitle = 2131886600;
        public static int setting_home_key = 2131886601;
        public static int setting_home_key_hint = 2131886602;
        public static int setting_key_injection = 2131886603;
        public static int setting_key_injection_failed = 2131886604;
        public static int setting_key_injection_guide = 2131886605;
        public static int setting_key_injection_hint = 2131886606;
        public static int setting_key_injection_no_debugging = 2131886607;
        public static int setting_key_injection_open_dev = 2131886608;
        public static int setting_key_injection_ready = 2131886609;
        public static int setting_key_injection_test = 2131886610;
        public static int setting_key_injection_unauthorized = 2131886611;
        public static int setting_license_activate = 2131886612;
        public static int setting_license_activate_message = 2131886613;
        public static int setting_license_activate_title = 2131886614;
        public static int setting_license_activating = 2131886615;
        public static int setting_license_activation_failed = 2131886616;
        public static int setting_license_active = 2131886617;
        public static int setting_license_choice_message = 2131886618;
        public static int setting_license_deactivate = 2131886619;
        public static int setting_license_deactivating = 2131886620;
        public static int setting_license_details = 2131886621;
        public static int setting_license_hint = 2131886622;
        public static int setting_license_invalid = 2131886623;
        public static int setting_license_not_activated = 2131886624;
        public static int setting_license_scan = 2131886625;
        public static int setting_license_scan_done_title = 2131886626;
        public static int setting_license_scan_message = 2131886627;
        public static int setting_license_scan_title = 2131886628;
        public static int setting_license_type_here = 2131886629;
        public static int setting_license_upgrade = 2131886630;
        public static int setting_license_verify_failed = 2131886631;
        public static int setting_miracast_enabled = 2131886632;
        public static int setting_miracast_subtitle = 2131886633;
        public static int setting_mirror_audio = 2131886634;
        public static int setting_mirror_audio_subtitle = 2131886635;
        public static int setting_mirror_compat = 2131886636;
        public static int setting_mirror_compat_applied = 2131886637;
        public static int setting_mirror_compat_hint = 2131886638;
        public static int setting_pin_auth = 2131886639;
        public static int setting_pin_auth_subtitle = 2131886640;
        public static int setting_reset_defaults = 2131886641;
        public static int setting_service_license = 2131886642;
        public static int setting_start_on_boot = 2131886643;
        public static int setting_trial_expired = 2131886644;
        public static int setting_trial_expired_message = 2131886645;
        public static int setting_trial_failed = 2131886646;
        public static int setting_trial_start = 2131886647;
        public static int setting_trial_starting = 2131886648;
        public static int setting_trial_title = 2131886649;
        public static int setting_trial_verification_required = 2131886650;
        public static int setting_trial_verification_required_message = 2131886651;
        public static int setting_update_dialog_message = 2131886652;
        public static int setting_update_dialog_title = 2131886653;
        public static int setting_update_download = 2131886654;
        public static int setting_update_downloading = 2131886655;
        public static int setting_update_install_unavailable = 2131886656;
        public static int setting_update_later = 2131886657;
        public static int setting_update_permission = 2131886658;
        public static int setting_update_verified = 2131886659;
        public static int setting_upload_logs = 2131886660;
        public static int setting_upload_logs_action = 2131886661;
        public static int setting_upload_logs_confirm_message = 2131886662;
        public static int setting_upload_logs_confirm_title = 2131886663;
        public static int setting_upload_logs_failed = 2131886664;
        public static int setting_upload_logs_ready = 2131886665;
        public static int setting_upload_logs_success = 2131886666;
        public static int setting_upload_logs_uploading = 2131886667;
        public static int setting_version = 2131886668;
        /**
         * The settings_section_ strings (2131886669 to 2131886675) are a separate group from the
         * setting_ strings. They differ by one letter in the prefix, so a typo in a reference can
         * land on a valid field of the wrong group and still compile.
         */
        public static int settings_section_about = 2131886669;
        public static int settings_section_airplay = 2131886670;
        public static int settings_section_developer = 2131886671;
        public static int settings_section_display = 2131886672;
        public static int settings_section_license = 2131886673;
        public static int settings_section_protocols = 2131886674;
        public static int settings_section_service = 2131886675;
        public static int streaming_hint = 2131886677;
        public static int trial_auto_start_failed = 2131886678;
        public static int trial_auto_starting = 2131886679;
        public static int trial_expiry_browser_missing = 2131886680;
        public static int trial_expiry_open_website = 2131886681;
        public static int trial_expiry_prompt_title = 2131886682;
        public static int trial_expiry_wechat_qr_description = 2131886683;
        public static int trial_expiry_wechat_qr_message = 2131886684;
        public static int trial_expiry_wechat_support = 2131886685;
        public static int trial_verification_failed = 2131886686;
        public static int trial_verification_required = 2131886687;
        /**
         * waiting_device_label, waiting_subtitle and waiting_title (2131886688 to 2131886690)
         * close the string class. 2131886690 is its highest value.
         */
        public static int waiting_device_label = 2131886688;
        public static int waiting_subtitle = 2131886689;
        public static int waiting_title = 2131886690;
    }

    /**
     * Plurals IDs are resolved with Resources.getQuantityString(int, int), where the second
     * argument picks the quantity form. When the chosen text also shows the number,
     * getQuantityString(int, int, Object...) needs the count again as a format argument, because
     * the quantity alone only selects the form.
     */
    public static final class plurals {
        private plurals() {}
        /**
         * media_iptv_group_channels (2131755010) opens the plurals band, which runs to
         * trial_remaining_notice (2131755013). getString on these IDs does not perform the
         * quantity selection that getQuantityString does.
         */
        public static int media_iptv_group_channels = 2131755010;
        public static int setting_trial_active = 2131755011;
        public static int setting_trial_details = 2131755012;
        public static int trial_remaining_notice = 2131755013;
    }

    /**
     * Dimension IDs are resolved with Resources.getDimension(int), which returns pixels as a
     * float, or getDimensionPixelSize(int), which returns a whole pixel count. The field is the
     * ID, so 2131165575 is never itself a size.
     */
    public static final class dimen {
        private dimen() {}
        /**
         * phone_remote_qr_size (2131165575) and phone_remote_qr_size_large (2131165576) are two
         * separate dimensions. Each resolves independently to pixels for the current display, so
         * choosing between them means passing the other constant.
         */
        public static int phone_remote_qr_size = 2131165575;
        public static int phone_remote_qr_size_large = 2131165576;
    }

    /**
     * Color IDs are resolved with Context.getColor(int), which returns an ARGB int. The field
     * itself is only the ID. Passing AppResources.color.accent_blue straight to
     * setBackgroundColor(int) would paint the bits of 2131099673 as a color rather than the
     * resource's color.
     */
    public static final class color {
        private color() {}
        /**
         * accent_blue (2131099673) is the lowest value in the whole file. Every value across all
         * kind classes is positive and below Integer.MAX_VALUE (2147483647), so none overflows to
         * a negative int and none equals 0, the value Android treats as no resource.
         */
        public static int accent_blue = 2131099673;
        public static int accent_blue_pressed = 2131099674;
        public static int background_dark = 2131099679;
        public static int background_surface = 2131099684;
        public static int background_surface_elevated = 2131099685;
        public static int divider = 2131099700;
        public static int focus_ring = 2131099710;
        public static int nav_item_normal = 2131099779;
        public static int nav_item_selected = 2131099780;
        public static int nav_panel_background = 2131099781;
        public static int panel_border = 2131099785;
        public static int panel_deep = 2131099786;
        /**
         * color.protocol_airplay (2131099795), protocol_cast (2131099796) and protocol_miracast
         * (2131099797) each have a same-name entry in the string class with a different value.
         * Which one reaches an API depends only on the kind class in the reference.
         */
        public static int protocol_airplay = 2131099795;
        public static int protocol_cast = 2131099796;
        public static int protocol_miracast = 2131099797;
        /**
         * color.qr_card_background (2131099798) shares its name with drawable.qr_card_background
         * (2131230981). getColor takes this one, while drawable APIs take the other.
         */
        public static int qr_card_background = 2131099798;
        public static int qr_card_text = 2131099799;
        public static int source_active = 2131099806;
        public static int source_cloud = 2131099807;
        public static int source_live = 2131099808;
        public static int source_local = 2131099809;
        public static int source_nas = 2131099810;
        /**
         * status_disabled, status_running, status_stopped and status_transitioning (2131099811 to
         * 2131099814) are distinct colors. Each resolved color depends on the current
         * configuration at the time of the getColor call.
         */
        public static int status_disabled = 2131099811;
        public static int status_running = 2131099812;
        public static int status_stopped = 2131099813;
        public static int status_transitioning = 2131099814;
        public static int text_on_accent = 2131099821;
        public static int text_primary = 2131099822;
        public static int text_secondary = 2131099823;
        public static int text_tertiary = 2131099824;
    }

    /**
     * Raw IDs are opened with Resources.openRawResource(int), which returns an InputStream over
     * the packaged bytes. The caller owns that stream and has to close it.
     */
    public static final class raw {
        private raw() {}
        /**
         * dict_pinyin (2131820544) is the only raw entry. Each openRawResource call on it opens a
         * new stream from the start, so reading it twice means opening it twice.
         */
        public static int dict_pinyin = 2131820544;
    }

    /**
     * Style IDs go to Activity.setTheme(int) or a ContextThemeWrapper. A theme applies to views
     * created after it is set, so setTheme has to run before setContentView for the layout to pick
     * it up.
     */
    public static final class style {
        private style() {}
        /**
         * Theme_EvtaLor (2131951965), Theme_EvtaLor_Dialog (2131951966) and
         * Theme_EvtaLor_Fullscreen (2131951967) are three separate styles. Choosing one for a
         * screen means passing that constant; the names do not combine at run time.
         */
        public static int Theme_EvtaLor = 2131951965;
        public static int Theme_EvtaLor_Dialog = 2131951966;
        public static int Theme_EvtaLor_Fullscreen = 2131951967;
    }

    /**
     * XML resource IDs are read with Resources.getXml(int), which returns an XmlResourceParser.
     * The parser holds resources until it is closed, so each caller has to close it after reading.
     */
    public static final class xml {
        private xml() {}
        /**
         * file_paths (2132148224), remote_accessibility_service (2132148225) and
         * remote_input_method (2132148226) are the three highest values in the file. Like every
         * field here, they are mutable statics, so they are read at run time rather than fixed
         * into the code that uses them.
         */
        public static int file_paths = 2132148224;
        public static int remote_accessibility_service = 2132148225;
        public static int remote_input_method = 2132148226;
    }
}
