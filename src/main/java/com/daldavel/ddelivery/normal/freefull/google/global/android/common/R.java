package com.daldavel.ddelivery.normal.freefull.google.global.android.common;

public final class R
{
    
    public static final class attr
    {
        
        public static final int buttonSize = 2130771971;
        public static final int cardBackgroundColor = 2130771986;
        public static final int cardCornerRadius = 2130771987;
        public static final int cardElevation = 2130771988;
        public static final int cardMaxElevation = 2130771989;
        public static final int cardPreventCornerOverlap = 2130771991;
        public static final int cardUseCompatPadding = 2130771990;
        public static final int circleCrop = 2130771970;
        public static final int colorScheme = 2130771972;
        public static final int com_facebook_auxiliary_view_position = 2130771978;
        public static final int com_facebook_confirm_logout = 2130771980;
        public static final int com_facebook_foreground_color = 2130771974;
        public static final int com_facebook_horizontal_alignment = 2130771979;
        public static final int com_facebook_is_cropped = 2130771985;
        public static final int com_facebook_login_text = 2130771981;
        public static final int com_facebook_logout_text = 2130771982;
        public static final int com_facebook_object_id = 2130771975;
        public static final int com_facebook_object_type = 2130771976;
        public static final int com_facebook_preset_size = 2130771984;
        public static final int com_facebook_style = 2130771977;
        public static final int com_facebook_tooltip_mode = 2130771983;
        public static final int contentPadding = 2130771992;
        public static final int contentPaddingBottom = 2130771996;
        public static final int contentPaddingLeft = 2130771993;
        public static final int contentPaddingRight = 2130771994;
        public static final int contentPaddingTop = 2130771995;
        public static final int imageAspectRatio = 2130771969;
        public static final int imageAspectRatioAdjust = 2130771968;
        public static final int scopeUris = 2130771973;
        
    }
    
    public static final class color
    {
        
        public static final int cardview_dark_background = 2131230746;
        public static final int cardview_light_background = 2131230747;
        public static final int cardview_shadow_end_color = 2131230748;
        public static final int cardview_shadow_start_color = 2131230749;
        public static final int com_facebook_blue = 2131230728;
        public static final int com_facebook_button_background_color = 2131230729;
        public static final int com_facebook_button_background_color_disabled = 2131230730;
        public static final int com_facebook_button_background_color_focused = 2131230731;
        public static final int com_facebook_button_background_color_focused_disabled = 2131230732;
        public static final int com_facebook_button_background_color_pressed = 2131230733;
        public static final int com_facebook_button_background_color_selected = 2131230734;
        public static final int com_facebook_button_border_color_focused = 2131230735;
        public static final int com_facebook_button_login_silver_background_color = 2131230736;
        public static final int com_facebook_button_login_silver_background_color_pressed = 2131230737;
        public static final int com_facebook_button_send_background_color = 2131230738;
        public static final int com_facebook_button_send_background_color_pressed = 2131230739;
        public static final int com_facebook_button_text_color = 2131230750;
        public static final int com_facebook_device_auth_text = 2131230740;
        public static final int com_facebook_likeboxcountview_border_color = 2131230741;
        public static final int com_facebook_likeboxcountview_text_color = 2131230742;
        public static final int com_facebook_likeview_text_color = 2131230743;
        public static final int com_facebook_messenger_blue = 2131230744;
        public static final int com_facebook_send_button_text_color = 2131230751;
        public static final int com_facebook_share_button_text_color = 2131230745;
        public static final int common_google_signin_btn_text_dark = 2131230752;
        public static final int common_google_signin_btn_text_dark_default = 2131230720;
        public static final int common_google_signin_btn_text_dark_disabled = 2131230721;
        public static final int common_google_signin_btn_text_dark_focused = 2131230722;
        public static final int common_google_signin_btn_text_dark_pressed = 2131230723;
        public static final int common_google_signin_btn_text_light = 2131230753;
        public static final int common_google_signin_btn_text_light_default = 2131230724;
        public static final int common_google_signin_btn_text_light_disabled = 2131230725;
        public static final int common_google_signin_btn_text_light_focused = 2131230726;
        public static final int common_google_signin_btn_text_light_pressed = 2131230727;
        
    }
    
    public static final class dimen
    {
        
        public static final int cardview_compat_inset_shadow = 2131296278;
        public static final int cardview_default_elevation = 2131296279;
        public static final int cardview_default_radius = 2131296280;
        public static final int com_facebook_auth_dialog_corner_radius = 2131296256;
        public static final int com_facebook_auth_dialog_corner_radius_oversized = 2131296257;
        public static final int com_facebook_button_corner_radius = 2131296258;
        public static final int com_facebook_likeboxcountview_border_radius = 2131296259;
        public static final int com_facebook_likeboxcountview_border_width = 2131296260;
        public static final int com_facebook_likeboxcountview_caret_height = 2131296261;
        public static final int com_facebook_likeboxcountview_caret_width = 2131296262;
        public static final int com_facebook_likeboxcountview_text_padding = 2131296263;
        public static final int com_facebook_likeboxcountview_text_size = 2131296264;
        public static final int com_facebook_likeview_edge_padding = 2131296265;
        public static final int com_facebook_likeview_internal_padding = 2131296266;
        public static final int com_facebook_likeview_text_size = 2131296267;
        public static final int com_facebook_profilepictureview_preset_size_large = 2131296268;
        public static final int com_facebook_profilepictureview_preset_size_normal = 2131296269;
        public static final int com_facebook_profilepictureview_preset_size_small = 2131296270;
        public static final int com_facebook_share_button_compound_drawable_padding = 2131296271;
        public static final int com_facebook_share_button_padding_bottom = 2131296272;
        public static final int com_facebook_share_button_padding_left = 2131296273;
        public static final int com_facebook_share_button_padding_right = 2131296274;
        public static final int com_facebook_share_button_padding_top = 2131296275;
        public static final int com_facebook_share_button_text_size = 2131296276;
        public static final int com_facebook_tooltip_horizontal_padding = 2131296277;
        
    }
    
    public static final class drawable
    {
        
        public static final int app_banner = 2130837504;
        public static final int app_icon = 2130837505;
        public static final int com_facebook_auth_dialog_background = 2130837506;
        public static final int com_facebook_auth_dialog_cancel_background = 2130837507;
        public static final int com_facebook_auth_dialog_header_background = 2130837508;
        public static final int com_facebook_button_background = 2130837509;
        public static final int com_facebook_button_icon = 2130837510;
        public static final int com_facebook_button_icon_blue = 2130837511;
        public static final int com_facebook_button_icon_white = 2130837512;
        public static final int com_facebook_button_like_background = 2130837513;
        public static final int com_facebook_button_like_icon_selected = 2130837514;
        public static final int com_facebook_button_login_silver_background = 2130837515;
        public static final int com_facebook_button_send_background = 2130837516;
        public static final int com_facebook_button_send_icon_blue = 2130837517;
        public static final int com_facebook_button_send_icon_white = 2130837518;
        public static final int com_facebook_close = 2130837519;
        public static final int com_facebook_favicon_white = 2130837520;
        public static final int com_facebook_profile_picture_blank_portrait = 2130837521;
        public static final int com_facebook_profile_picture_blank_square = 2130837522;
        public static final int com_facebook_send_button_icon = 2130837523;
        public static final int com_facebook_tooltip_black_background = 2130837524;
        public static final int com_facebook_tooltip_black_bottomnub = 2130837525;
        public static final int com_facebook_tooltip_black_topnub = 2130837526;
        public static final int com_facebook_tooltip_black_xout = 2130837527;
        public static final int com_facebook_tooltip_blue_background = 2130837528;
        public static final int com_facebook_tooltip_blue_bottomnub = 2130837529;
        public static final int com_facebook_tooltip_blue_topnub = 2130837530;
        public static final int com_facebook_tooltip_blue_xout = 2130837531;
        public static final int common_full_open_on_phone = 2130837532;
        public static final int common_google_signin_btn_icon_dark = 2130837533;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837534;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837535;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837536;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837537;
        public static final int common_google_signin_btn_icon_light = 2130837538;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837539;
        public static final int common_google_signin_btn_icon_light_focused = 2130837540;
        public static final int common_google_signin_btn_icon_light_normal = 2130837541;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837542;
        public static final int common_google_signin_btn_text_dark = 2130837543;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837544;
        public static final int common_google_signin_btn_text_dark_focused = 2130837545;
        public static final int common_google_signin_btn_text_dark_normal = 2130837546;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837547;
        public static final int common_google_signin_btn_text_light = 2130837548;
        public static final int common_google_signin_btn_text_light_disabled = 2130837549;
        public static final int common_google_signin_btn_text_light_focused = 2130837550;
        public static final int common_google_signin_btn_text_light_normal = 2130837551;
        public static final int common_google_signin_btn_text_light_pressed = 2130837552;
        public static final int hive_arrow_btn = 2130837553;
        public static final int hive_auth_checkpermission_00_arrow = 2130837554;
        public static final int hive_auth_checkpermission_01_page_point_off = 2130837555;
        public static final int hive_auth_checkpermission_01_page_point_on = 2130837556;
        public static final int hive_auth_checkpermission_02_img_sdcard = 2130837557;
        public static final int hive_auth_checkpermission_03_img_phone = 2130837558;
        public static final int hive_auth_terms_close_button = 2130837559;
        public static final int hive_auth_terms_logo_c2s = 2130837560;
        public static final int hive_auth_terms_logo_gvi = 2130837561;
        public static final int hive_auth_useragreement_00_board_down_l = 2130837562;
        public static final int hive_auth_useragreement_00_board_down_logo_c2s = 2130837563;
        public static final int hive_auth_useragreement_00_board_down_logo_gvi = 2130837564;
        public static final int hive_auth_useragreement_00_board_down_m = 2130837565;
        public static final int hive_auth_useragreement_00_board_down_r = 2130837566;
        public static final int hive_auth_useragreement_00_board_top_l = 2130837567;
        public static final int hive_auth_useragreement_00_board_top_logo_c2s = 2130837568;
        public static final int hive_auth_useragreement_00_board_top_logo_gvi = 2130837569;
        public static final int hive_auth_useragreement_00_board_top_m = 2130837570;
        public static final int hive_auth_useragreement_00_board_top_r = 2130837571;
        public static final int hive_btn_x = 2130837572;
        public static final int hive_logo = 2130837573;
        public static final int hive_promotion_0_length_outline = 2130837574;
        public static final int hive_promotion_0_wide_outline = 2130837575;
        public static final int hive_promotion_1_length_box_check_d = 2130837576;
        public static final int hive_promotion_1_length_box_check_s = 2130837577;
        public static final int hive_promotion_1_wide_box_check_d = 2130837578;
        public static final int hive_promotion_1_wide_box_check_s = 2130837579;
        public static final int hive_promotion_2_length_box_close = 2130837580;
        public static final int hive_promotion_2_wide_box_close = 2130837581;
        public static final int hive_promotion_btn_native_x = 2130837582;
        public static final int hivedialog_1button_1 = 2130837583;
        public static final int hivedialog_1touch_1 = 2130837584;
        public static final int hivedialog_2button_1_left = 2130837585;
        public static final int hivedialog_2button_2_right = 2130837586;
        public static final int hivedialog_2touch_1_left = 2130837587;
        public static final int hivedialog_2touch_2_right = 2130837588;
        public static final int hivedialog_3button_1_left = 2130837589;
        public static final int hivedialog_3button_2_center = 2130837590;
        public static final int hivedialog_3button_3_right = 2130837591;
        public static final int hivedialog_3touch_1_left = 2130837592;
        public static final int hivedialog_3touch_2_center = 2130837593;
        public static final int hivedialog_3touch_3_right = 2130837594;
        public static final int hivedialog_article_bottom = 2130837595;
        public static final int hivedialog_article_top = 2130837596;
        public static final int hivedialog_icon_email = 2130837597;
        public static final int hivedialog_icon_email_input = 2130837598;
        public static final int hivedialog_icon_mdn = 2130837599;
        public static final int hivedialog_icon_mdn_input = 2130837600;
        public static final int hivedialog_scroll_bar = 2130837601;
        public static final int hivedialog_timer_box = 2130837602;
        public static final int hub_btn_close = 2130837603;
        public static final int ic_c2s_notification_small_icon = 2130837604;
        public static final int messenger_bubble_large_blue = 2130837605;
        public static final int messenger_bubble_large_white = 2130837606;
        public static final int messenger_bubble_small_blue = 2130837607;
        public static final int messenger_bubble_small_white = 2130837608;
        public static final int messenger_button_blue_bg_round = 2130837609;
        public static final int messenger_button_blue_bg_selector = 2130837610;
        public static final int messenger_button_send_round_shadow = 2130837611;
        public static final int messenger_button_white_bg_round = 2130837612;
        public static final int messenger_button_white_bg_selector = 2130837613;
        
    }
    
    public static final class id
    {
        
        public static final int adjust_height = 2131427328;
        public static final int adjust_width = 2131427329;
        public static final int auto = 2131427334;
        public static final int automatic = 2131427348;
        public static final int bottom = 2131427342;
        public static final int box_count = 2131427340;
        public static final int button = 2131427341;
        public static final int cancel_button = 2131427359;
        public static final int center = 2131427345;
        public static final int closeButton = 2131427407;
        public static final int closeButtonParent = 2131427406;
        public static final int com_facebook_body_frame = 2131427361;
        public static final int com_facebook_button_xout = 2131427363;
        public static final int com_facebook_device_auth_instructions = 2131427356;
        public static final int com_facebook_device_dialog_title = 2131427355;
        public static final int com_facebook_fragment_container = 2131427354;
        public static final int com_facebook_login_activity_progress_bar = 2131427360;
        public static final int com_facebook_tooltip_bubble_view_bottom_pointer = 2131427365;
        public static final int com_facebook_tooltip_bubble_view_text_body = 2131427364;
        public static final int com_facebook_tooltip_bubble_view_top_pointer = 2131427362;
        public static final int confirmation_code = 2131427357;
        public static final int dark = 2131427335;
        public static final int display_always = 2131427349;
        public static final int hivedialog_3button_1_left = 2131427381;
        public static final int hivedialog_3button_2_center = 2131427384;
        public static final int hivedialog_3button_3_right = 2131427387;
        public static final int hivedialog_3button_center_area_layout = 2131427383;
        public static final int hivedialog_3button_left_area_layout = 2131427380;
        public static final int hivedialog_3button_right_area_layout = 2131427386;
        public static final int hivedialog_3touch_1_left = 2131427382;
        public static final int hivedialog_3touch_2_center = 2131427385;
        public static final int hivedialog_3touch_3_right = 2131427388;
        public static final int hivedialog_article_body = 2131427367;
        public static final int hivedialog_article_bottom = 2131427378;
        public static final int hivedialog_article_top = 2131427366;
        public static final int hivedialog_button_area_layout = 2131427379;
        public static final int hivedialog_icon_email_input = 2131427375;
        public static final int hivedialog_icon_mdn_input = 2131427377;
        public static final int hivedialog_message = 2131427370;
        public static final int hivedialog_message_scrollview = 2131427369;
        public static final int hivedialog_timer = 2131427372;
        public static final int hivedialog_timer_layout = 2131427371;
        public static final int hivedialog_title = 2131427368;
        public static final int hivedialog_user_contact_layout = 2131427373;
        public static final int hivedialog_user_email_layout = 2131427374;
        public static final int hivedialog_user_mdn_layout = 2131427376;
        public static final int icon_only = 2131427331;
        public static final int inline = 2131427343;
        public static final int large = 2131427351;
        public static final int left = 2131427346;
        public static final int light = 2131427336;
        public static final int messenger_send_button = 2131427389;
        public static final int never_display = 2131427350;
        public static final int none = 2131427330;
        public static final int normal = 2131427352;
        public static final int open_graph = 2131427337;
        public static final int outline_lowerleft = 2131427398;
        public static final int outline_lowerleft_ = 2131427399;
        public static final int outline_lowerright = 2131427404;
        public static final int outline_text = 2131427400;
        public static final int outline_upper = 2131427396;
        public static final int page = 2131427338;
        public static final int progress_bar = 2131427358;
        public static final int promotion_main = 2131427390;
        public static final int promotion_view_custom_background = 2131427391;
        public static final int promotion_view_custom_outline_lower = 2131427397;
        public static final int promotion_view_custom_outline_upper = 2131427393;
        public static final int promotion_view_custom_root = 2131427392;
        public static final int promotion_view_custom_webview_root = 2131427394;
        public static final int pushnotification_contentinfo = 2131427412;
        public static final int pushnotification_icon = 2131427408;
        public static final int pushnotification_msg = 2131427413;
        public static final int pushnotification_smallicon = 2131427411;
        public static final int pushnotification_timestamp = 2131427409;
        public static final int pushnotification_title = 2131427410;
        public static final int pushtoast_body = 2131427416;
        public static final int pushtoast_icon = 2131427417;
        public static final int pushtoast_msg = 2131427418;
        public static final int pushtoast_root = 2131427414;
        public static final int pushtoast_title = 2131427415;
        public static final int right = 2131427347;
        public static final int small = 2131427353;
        public static final int social_BackToGame = 2131427422;
        public static final int social_BackToGameArrow = 2131427421;
        public static final int social_DialogTopBar = 2131427419;
        public static final int social_HiveHome = 2131427420;
        public static final int social_HiveSpinner = 2131427424;
        public static final int social_HiveWebview = 2131427423;
        public static final int standard = 2131427332;
        public static final int top = 2131427344;
        public static final int tv_margin_left = 2131427401;
        public static final int tv_margin_top = 2131427402;
        public static final int tv_once_at_a_day = 2131427403;
        public static final int unknown = 2131427339;
        public static final int webViewCustom = 2131427395;
        public static final int webViewFull = 2131427405;
        public static final int wide = 2131427333;
        
    }
    
    public static final class integer
    {
        
        public static final int google_play_services_version = 2131099648;
        
    }
    
    public static final class layout
    {
        
        public static final int com_facebook_activity_layout = 2130903040;
        public static final int com_facebook_device_auth_dialog_fragment = 2130903041;
        public static final int com_facebook_login_fragment = 2130903042;
        public static final int com_facebook_tooltip_bubble = 2130903043;
        public static final int hivedialog = 2130903044;
        public static final int messenger_button_send_blue_large = 2130903045;
        public static final int messenger_button_send_blue_round = 2130903046;
        public static final int messenger_button_send_blue_small = 2130903047;
        public static final int messenger_button_send_white_large = 2130903048;
        public static final int messenger_button_send_white_round = 2130903049;
        public static final int messenger_button_send_white_small = 2130903050;
        public static final int promotion_dialog = 2130903051;
        public static final int promotion_view_custom_landscape = 2130903052;
        public static final int promotion_view_custom_portrait = 2130903053;
        public static final int promotion_view_full = 2130903054;
        public static final int push_notification = 2130903055;
        public static final int push_toast = 2130903056;
        public static final int social_dialog = 2130903057;
        
    }
    
    public static final class raw
    {
        
        public static final int checked = 2131034112;
        public static final int hive_config = 2131034113;
        public static final int hive_terms_1417600874_m12_8 = 2131034114;
        public static final int hive_terms_1417772988_m11_5 = 2131034115;
        public static final int hive_terms_1417773035_m10_4 = 2131034116;
        public static final int hive_terms_1474439205_m8_6 = 2131034117;
        public static final int hive_terms_1474525753_m3_12 = 2131034118;
        public static final int hive_terms_meta_c2s = 2131034119;
        public static final int hive_terms_meta_gvi = 2131034120;
        
    }
    
    public static final class string
    {
        
        public static final int app_name = 2131165288;
        public static final int com_facebook_device_auth_instructions = 2131165201;
        public static final int com_facebook_image_download_unknown_error = 2131165202;
        public static final int com_facebook_internet_permission_error_message = 2131165203;
        public static final int com_facebook_internet_permission_error_title = 2131165204;
        public static final int com_facebook_like_button_liked = 2131165205;
        public static final int com_facebook_like_button_not_liked = 2131165206;
        public static final int com_facebook_loading = 2131165207;
        public static final int com_facebook_loginview_cancel_action = 2131165208;
        public static final int com_facebook_loginview_log_in_button = 2131165209;
        public static final int com_facebook_loginview_log_in_button_long = 2131165210;
        public static final int com_facebook_loginview_log_out_action = 2131165211;
        public static final int com_facebook_loginview_log_out_button = 2131165212;
        public static final int com_facebook_loginview_logged_in_as = 2131165213;
        public static final int com_facebook_loginview_logged_in_using_facebook = 2131165214;
        public static final int com_facebook_send_button_text = 2131165215;
        public static final int com_facebook_share_button_text = 2131165216;
        public static final int com_facebook_tooltip_default = 2131165217;
        public static final int common_google_play_services_enable_button = 2131165185;
        public static final int common_google_play_services_enable_text = 2131165186;
        public static final int common_google_play_services_enable_title = 2131165187;
        public static final int common_google_play_services_install_button = 2131165188;
        public static final int common_google_play_services_install_text = 2131165189;
        public static final int common_google_play_services_install_title = 2131165190;
        public static final int common_google_play_services_notification_ticker = 2131165191;
        public static final int common_google_play_services_unknown_issue = 2131165184;
        public static final int common_google_play_services_unsupported_text = 2131165192;
        public static final int common_google_play_services_update_button = 2131165193;
        public static final int common_google_play_services_update_text = 2131165194;
        public static final int common_google_play_services_update_title = 2131165195;
        public static final int common_google_play_services_updating_text = 2131165196;
        public static final int common_google_play_services_wear_update_text = 2131165197;
        public static final int common_open_on_phone = 2131165198;
        public static final int common_signin_button_text = 2131165199;
        public static final int common_signin_button_text_long = 2131165200;
        public static final int hive_auth_getlogintype_call = 2131165270;
        public static final int hive_auth_initialize_call = 2131165271;
        public static final int hive_iap_market_selection_body_line1 = 2131165219;
        public static final int hive_iap_market_selection_body_line2 = 2131165220;
        public static final int hive_iap_market_selection_body_line3 = 2131165221;
        public static final int hive_iap_market_selection_googleplay = 2131165222;
        public static final int hive_iap_market_selection_lebi = 2131165223;
        public static final int hive_iap_market_selection_title = 2131165224;
        public static final int hive_iap_market_selection_warning_msg = 2131165225;
        public static final int hive_language_de = 2131165272;
        public static final int hive_language_en = 2131165273;
        public static final int hive_language_es = 2131165274;
        public static final int hive_language_fr = 2131165275;
        public static final int hive_language_id = 2131165276;
        public static final int hive_language_it = 2131165277;
        public static final int hive_language_ja = 2131165278;
        public static final int hive_language_ko = 2131165279;
        public static final int hive_language_ms = 2131165280;
        public static final int hive_language_pt = 2131165281;
        public static final int hive_language_ru = 2131165282;
        public static final int hive_language_th = 2131165283;
        public static final int hive_language_tr = 2131165284;
        public static final int hive_language_vi = 2131165285;
        public static final int hive_language_zh_Hans = 2131165286;
        public static final int hive_language_zh_Hant = 2131165287;
        public static final int hive_lebistore_charge_dialog_btn_left = 2131165266;
        public static final int hive_lebistore_charge_dialog_btn_right = 2131165267;
        public static final int hive_lebistore_charge_dialog_message = 2131165268;
        public static final int hive_lebistore_charge_dialog_title = 2131165269;
        public static final int hive_logincenter_select_dialog_loading = 2131165226;
        public static final int hive_permission_get_address = 2131165227;
        public static final int hive_permission_ok = 2131165228;
        public static final int hive_permission_read_phone_state = 2131165229;
        public static final int hive_permission_remind_address = 2131165230;
        public static final int hive_permission_request = 2131165231;
        public static final int hive_permission_request1 = 2131165232;
        public static final int hive_permission_request10 = 2131165233;
        public static final int hive_permission_request11 = 2131165234;
        public static final int hive_permission_request12 = 2131165235;
        public static final int hive_permission_request13 = 2131165236;
        public static final int hive_permission_request14 = 2131165237;
        public static final int hive_permission_request15 = 2131165238;
        public static final int hive_permission_request16 = 2131165239;
        public static final int hive_permission_request17 = 2131165240;
        public static final int hive_permission_request2 = 2131165241;
        public static final int hive_permission_request3 = 2131165242;
        public static final int hive_permission_request4 = 2131165243;
        public static final int hive_permission_request5 = 2131165244;
        public static final int hive_permission_request6 = 2131165245;
        public static final int hive_permission_request7 = 2131165246;
        public static final int hive_permission_request8 = 2131165247;
        public static final int hive_permission_request9 = 2131165248;
        public static final int hive_permission_request_allow = 2131165249;
        public static final int hive_permission_request_contacts = 2131165250;
        public static final int hive_permission_request_permission = 2131165251;
        public static final int hive_permission_request_phone = 2131165252;
        public static final int hive_permission_request_phone_contacts = 2131165253;
        public static final int hive_permission_settings = 2131165254;
        public static final int hive_permission_skip = 2131165255;
        public static final int hive_permission_write_external_storage = 2131165256;
        public static final int hive_promotion_in_progress = 2131165257;
        public static final int hive_promotion_style_banner = 2131165258;
        public static final int hive_social_back_to_game = 2131165259;
        public static final int hive_useragree_dialog_backkey = 2131165260;
        public static final int hive_useragree_dialog_loading = 2131165261;
        public static final int hive_useragree_dialog_msg = 2131165262;
        public static final int hive_useragree_dialog_quit = 2131165263;
        public static final int hive_useragree_dialog_retry = 2131165264;
        public static final int hive_useragree_dialog_title = 2131165265;
        public static final int messenger_send_button_text = 2131165218;
        
    }
    
    public static final class style
    {
        
        public static final int Base_CardView = 2131361815;
        public static final int CardView = 2131361814;
        public static final int CardView_Dark = 2131361816;
        public static final int CardView_Light = 2131361817;
        public static final int MessengerButton = 2131361792;
        public static final int MessengerButtonText = 2131361799;
        public static final int MessengerButtonText_Blue = 2131361800;
        public static final int MessengerButtonText_Blue_Large = 2131361801;
        public static final int MessengerButtonText_Blue_Small = 2131361802;
        public static final int MessengerButtonText_White = 2131361803;
        public static final int MessengerButtonText_White_Large = 2131361804;
        public static final int MessengerButtonText_White_Small = 2131361805;
        public static final int MessengerButton_Blue = 2131361793;
        public static final int MessengerButton_Blue_Large = 2131361794;
        public static final int MessengerButton_Blue_Small = 2131361795;
        public static final int MessengerButton_White = 2131361796;
        public static final int MessengerButton_White_Large = 2131361797;
        public static final int MessengerButton_White_Small = 2131361798;
        public static final int UnityThemeSelector = 2131361820;
        public static final int closeButton = 2131361819;
        public static final int com_facebook_auth_dialog = 2131361806;
        public static final int com_facebook_button = 2131361807;
        public static final int com_facebook_button_like = 2131361808;
        public static final int com_facebook_button_send = 2131361809;
        public static final int com_facebook_button_share = 2131361810;
        public static final int com_facebook_loginview_default_style = 2131361811;
        public static final int com_facebook_loginview_silver_style = 2131361812;
        public static final int hive_app_theme = 2131361818;
        public static final int tooltip_bubble_text = 2131361813;
        
    }
    
    public static final class styleable
    {
        
        public static final int[] CardView = {16843071, 16843072, 2130771986, 2130771987, 2130771988, 2130771989,
                2130771990, 2130771991, 2130771992, 2130771993, 2130771994, 2130771995, 2130771996};
        public static final int CardView_android_minHeight = 1;
        public static final int CardView_android_minWidth = 0;
        public static final int CardView_cardBackgroundColor = 2;
        public static final int CardView_cardCornerRadius = 3;
        public static final int CardView_cardElevation = 4;
        public static final int CardView_cardMaxElevation = 5;
        public static final int CardView_cardPreventCornerOverlap = 7;
        public static final int CardView_cardUseCompatPadding = 6;
        public static final int CardView_contentPadding = 8;
        public static final int CardView_contentPaddingBottom = 12;
        public static final int CardView_contentPaddingLeft = 9;
        public static final int CardView_contentPaddingRight = 10;
        public static final int CardView_contentPaddingTop = 11;
        public static final int[] LoadingImageView = {2130771968, 2130771969, 2130771970};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = {2130771971, 2130771972, 2130771973};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int[] com_facebook_like_view = {2130771974, 2130771975, 2130771976, 2130771977, 2130771978,
                2130771979};
        public static final int com_facebook_like_view_com_facebook_auxiliary_view_position = 4;
        public static final int com_facebook_like_view_com_facebook_foreground_color = 0;
        public static final int com_facebook_like_view_com_facebook_horizontal_alignment = 5;
        public static final int com_facebook_like_view_com_facebook_object_id = 1;
        public static final int com_facebook_like_view_com_facebook_object_type = 2;
        public static final int com_facebook_like_view_com_facebook_style = 3;
        public static final int[] com_facebook_login_view = {2130771980, 2130771981, 2130771982, 2130771983};
        public static final int com_facebook_login_view_com_facebook_confirm_logout = 0;
        public static final int com_facebook_login_view_com_facebook_login_text = 1;
        public static final int com_facebook_login_view_com_facebook_logout_text = 2;
        public static final int com_facebook_login_view_com_facebook_tooltip_mode = 3;
        public static final int[] com_facebook_profile_picture_view = {2130771984, 2130771985};
        public static final int com_facebook_profile_picture_view_com_facebook_is_cropped = 1;
        public static final int com_facebook_profile_picture_view_com_facebook_preset_size = 0;
        
    }
    
    public static final class xml
    {
        
        public static final int provider_paths = 2130968576;
        
    }
    
}
