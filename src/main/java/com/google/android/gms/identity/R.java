package com.google.android.gms.identity;

public final class R {

    public static final class attr {
        public static final int ambientEnabled = 0x7f010013;

        public static final int buttonSize = 0x7f010014;

        public static final int cameraBearing = 0x7f010004;

        public static final int cameraTargetLat = 0x7f010005;

        public static final int cameraTargetLng = 0x7f010006;

        public static final int cameraTilt = 0x7f010007;

        public static final int cameraZoom = 0x7f010008;

        public static final int circleCrop = 0x7f010002;

        public static final int colorScheme = 0x7f010015;

        public static final int imageAspectRatio = 0x7f010001;

        public static final int imageAspectRatioAdjust = 0x7f010000;

        public static final int liteMode = 0x7f010009;

        public static final int mapType = 0x7f010003;

        public static final int scopeUris = 0x7f010016;

        public static final int uiCompass = 0x7f01000a;

        public static final int uiMapToolbar = 0x7f010012;

        public static final int uiRotateGestures = 0x7f01000b;

        public static final int uiScrollGestures = 0x7f01000c;

        public static final int uiTiltGestures = 0x7f01000d;

        public static final int uiZoomControls = 0x7f01000e;

        public static final int uiZoomGestures = 0x7f01000f;

        public static final int useViewLifecycle = 0x7f010010;

        public static final int zOrderOnTop = 0x7f010011;
    }

    @SuppressWarnings("unused")
    public static final class integer {
        public static final int google_play_services_version = 2131296256;

    }

    @SuppressWarnings("unused")
    public static final class string {
        public static final int auth_google_play_services_client_facebook_display_name = 2131099707;

        public static final int auth_google_play_services_client_google_display_name = 2131099708;

        public static final int common_google_play_services_api_unavailable_text = 2131099648;

        public static final int common_google_play_services_enable_button = 2131099649;

        public static final int common_google_play_services_enable_text = 2131099650;

        public static final int common_google_play_services_enable_title = 2131099651;

        public static final int common_google_play_services_install_button = 2131099652;

        public static final int common_google_play_services_install_text_phone = 2131099653;

        public static final int common_google_play_services_install_text_tablet = 2131099654;

        public static final int common_google_play_services_install_title = 2131099655;

        public static final int common_google_play_services_invalid_account_text = 2131099656;

        public static final int common_google_play_services_invalid_account_title = 2131099657;

        public static final int common_google_play_services_network_error_text = 2131099658;

        public static final int common_google_play_services_network_error_title = 2131099659;

        public static final int common_google_play_services_notification_ticker = 2131099660;

        public static final int common_google_play_services_restricted_profile_text = 2131099661;

        public static final int common_google_play_services_restricted_profile_title = 2131099662;

        public static final int common_google_play_services_sign_in_failed_text = 2131099663;

        public static final int common_google_play_services_sign_in_failed_title = 2131099664;

        public static final int common_google_play_services_unknown_issue = 2131099665;

        public static final int common_google_play_services_unsupported_text = 2131099666;

        public static final int common_google_play_services_unsupported_title = 2131099667;

        public static final int common_google_play_services_update_button = 2131099668;

        public static final int common_google_play_services_update_text = 2131099669;

        public static final int common_google_play_services_update_title = 2131099670;

        public static final int common_google_play_services_updating_text = 2131099671;

        public static final int common_google_play_services_updating_title = 2131099672;

        public static final int common_google_play_services_wear_update_text = 2131099673;

        public static final int common_open_on_phone = 2131099674;

        public static final int common_signin_button_text = 2131099675;

        public static final int common_signin_button_text_long = 2131099676;

        public static final int place_autocomplete_clear_button = 2131099677;

        public static final int place_autocomplete_search_hint = 2131099678;

    }

    @SuppressWarnings("unused")
    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837551;

        public static final int common_google_signin_btn_icon_dark = 2130837552;

        public static final int common_google_signin_btn_icon_dark_disabled = 2130837553;

        public static final int common_google_signin_btn_icon_dark_focused = 2130837554;

        public static final int common_google_signin_btn_icon_dark_normal = 2130837555;

        public static final int common_google_signin_btn_icon_dark_pressed = 2130837556;

        public static final int common_google_signin_btn_icon_light = 2130837557;

        public static final int common_google_signin_btn_icon_light_disabled = 2130837558;

        public static final int common_google_signin_btn_icon_light_focused = 2130837559;

        public static final int common_google_signin_btn_icon_light_normal = 2130837560;

        public static final int common_google_signin_btn_icon_light_pressed = 2130837561;

        public static final int common_google_signin_btn_text_dark = 2130837562;

        public static final int common_google_signin_btn_text_dark_disabled = 2130837563;

        public static final int common_google_signin_btn_text_dark_focused = 2130837564;

        public static final int common_google_signin_btn_text_dark_normal = 2130837565;

        public static final int common_google_signin_btn_text_dark_pressed = 2130837566;

        public static final int common_google_signin_btn_text_light = 2130837567;

        public static final int common_google_signin_btn_text_light_disabled = 2130837568;

        public static final int common_google_signin_btn_text_light_focused = 2130837569;

        public static final int common_google_signin_btn_text_light_normal = 2130837570;

        public static final int common_google_signin_btn_text_light_pressed = 2130837571;

        public static final int common_ic_googleplayservices = 2130837572;

        public static final int common_plus_signin_btn_icon_dark = 2130837573;

        public static final int common_plus_signin_btn_icon_dark_disabled = 2130837574;

        public static final int common_plus_signin_btn_icon_dark_focused = 2130837575;

        public static final int common_plus_signin_btn_icon_dark_normal = 2130837576;

        public static final int common_plus_signin_btn_icon_dark_pressed = 2130837577;

        public static final int common_plus_signin_btn_icon_light = 2130837578;

        public static final int common_plus_signin_btn_icon_light_disabled = 2130837579;

        public static final int common_plus_signin_btn_icon_light_focused = 2130837580;

        public static final int common_plus_signin_btn_icon_light_normal = 2130837581;

        public static final int common_plus_signin_btn_icon_light_pressed = 2130837582;

        public static final int common_plus_signin_btn_text_dark = 2130837583;

        public static final int common_plus_signin_btn_text_dark_disabled = 2130837584;

        public static final int common_plus_signin_btn_text_dark_focused = 2130837585;

        public static final int common_plus_signin_btn_text_dark_normal = 2130837586;

        public static final int common_plus_signin_btn_text_dark_pressed = 2130837587;

        public static final int common_plus_signin_btn_text_light = 2130837588;

        public static final int common_plus_signin_btn_text_light_disabled = 2130837589;

        public static final int common_plus_signin_btn_text_light_focused = 2130837590;

        public static final int common_plus_signin_btn_text_light_normal = 2130837591;

        public static final int common_plus_signin_btn_text_light_pressed = 2130837592;

        public static final int ic_plusone_medium_off_client = 2130837596;

        public static final int ic_plusone_small_off_client = 2130837597;

        public static final int ic_plusone_standard_off_client = 2130837598;

        public static final int ic_plusone_tall_off_client = 2130837599;

        public static final int places_ic_clear = 2130837602;

        public static final int places_ic_search = 2130837603;

        public static final int powered_by_google_dark = 2130837604;

        public static final int powered_by_google_light = 2130837605;

    }

    public static final class styleable {
        public static final int LoadingImageView_circleCrop = 0x2;

        public static final int LoadingImageView_imageAspectRatio = 0x1;

        public static final int LoadingImageView_imageAspectRatioAdjust = 0x0;

        public static final int MapAttrs_ambientEnabled = 0x10;

        public static final int MapAttrs_cameraBearing = 0x1;

        public static final int MapAttrs_cameraTargetLat = 0x2;

        public static final int MapAttrs_cameraTargetLng = 0x3;

        public static final int MapAttrs_cameraTilt = 0x4;

        public static final int MapAttrs_cameraZoom = 0x5;

        public static final int MapAttrs_liteMode = 0x6;

        public static final int MapAttrs_mapType = 0;

        public static final int MapAttrs_uiCompass = 0x7;

        public static final int MapAttrs_uiMapToolbar = 0xf;

        public static final int MapAttrs_uiRotateGestures = 0x8;

        public static final int MapAttrs_uiScrollGestures = 0x9;

        public static final int MapAttrs_uiTiltGestures = 0xa;

        public static final int MapAttrs_uiZoomControls = 0xb;

        public static final int MapAttrs_uiZoomGestures = 0xc;

        public static final int MapAttrs_useViewLifecycle = 0xd;

        public static final int MapAttrs_zOrderOnTop = 0xe;

        public static final int SignInButton_buttonSize = 0;

        public static final int SignInButton_colorScheme = 1;

        public static final int SignInButton_scopeUris = 2;

        public static final int[] LoadingImageView = {
            0x7f010000, 0x7f010001, 0x7f010002
        };

        public static final int[] MapAttrs = {
            0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006,
            0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a,
            0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e,
            0x7f01000f, 0x7f010010, 0x7f010011, 0x7f010012,
            0x7f010013
        };

        public static final int[] SignInButton = {
            0x7f010014, 0x7f010015, 0x7f010016
        };
    }

    public static final class style {
    }

    public static final class raw {
        public static final int gtm_analytics = 2131034112;
    }

    public static final class layout {
        public static final int place_autocomplete_fragment = 2130903055;

        public static final int place_autocomplete_item_powered_by_google = 2130903056;

        public static final int place_autocomplete_item_prediction = 2130903057;

        public static final int place_autocomplete_progress = 2130903058;
    }

    public static final class id {
        public static final int adjust_height = 2131427328;

        public static final int adjust_width = 2131427329;

        public static final int auto = 2131427338;

        public static final int dark = 2131427339;

        public static final int hybrid = 2131427331;

        public static final int icon_only = 2131427335;

        public static final int light = 2131427340;

        public static final int none = 2131427330;

        public static final int normal = 2131427332;

        public static final int place_autocomplete_clear_button = 2131427379;

        public static final int place_autocomplete_powered_by_google = 2131427381;

        public static final int place_autocomplete_prediction_primary_text = 2131427383;

        public static final int place_autocomplete_prediction_secondary_text = 2131427384;

        public static final int place_autocomplete_progress = 2131427382;

        public static final int place_autocomplete_search_button = 2131427377;

        public static final int place_autocomplete_search_input = 2131427378;

        public static final int place_autocomplete_separator = 2131427380;

        public static final int satellite = 2131427333;

        public static final int standard = 2131427336;

        public static final int terrain = 2131427334;

        public static final int wide = 2131427337;
    }

    public static final class dimen {
        public static final int place_autocomplete_button_padding = 2131165213;

        public static final int place_autocomplete_powered_by_google_height = 2131165214;

        public static final int place_autocomplete_powered_by_google_start = 2131165215;

        public static final int place_autocomplete_prediction_height = 2131165216;

        public static final int place_autocomplete_prediction_horizontal_margin = 2131165217;

        public static final int place_autocomplete_prediction_primary_text = 2131165218;

        public static final int place_autocomplete_prediction_secondary_text = 2131165219;

        public static final int place_autocomplete_progress_horizontal_margin = 2131165220;

        public static final int place_autocomplete_progress_size = 2131165221;

        public static final int place_autocomplete_separator_start = 2131165222;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131230731;

        public static final int common_google_signin_btn_text_dark = 2131230754;

        public static final int common_google_signin_btn_text_dark_default = 2131230732;

        public static final int common_google_signin_btn_text_dark_disabled = 2131230733;

        public static final int common_google_signin_btn_text_dark_focused = 2131230734;

        public static final int common_google_signin_btn_text_dark_pressed = 2131230735;

        public static final int common_google_signin_btn_text_light = 2131230755;

        public static final int common_google_signin_btn_text_light_default = 2131230736;

        public static final int common_google_signin_btn_text_light_disabled = 2131230737;

        public static final int common_google_signin_btn_text_light_focused = 2131230738;

        public static final int common_google_signin_btn_text_light_pressed = 2131230739;

        public static final int common_plus_signin_btn_text_dark = 2131230756;

        public static final int common_plus_signin_btn_text_dark_default = 2131230740;

        public static final int common_plus_signin_btn_text_dark_disabled = 2131230741;

        public static final int common_plus_signin_btn_text_dark_focused = 2131230742;

        public static final int common_plus_signin_btn_text_dark_pressed = 2131230743;

        public static final int common_plus_signin_btn_text_light = 2131230757;

        public static final int common_plus_signin_btn_text_light_default = 2131230744;

        public static final int common_plus_signin_btn_text_light_disabled = 2131230745;

        public static final int common_plus_signin_btn_text_light_focused = 2131230746;

        public static final int common_plus_signin_btn_text_light_pressed = 2131230747;

        public static final int place_autocomplete_prediction_primary_text = 2131230748;

        public static final int place_autocomplete_prediction_primary_text_highlight = 2131230749;

        public static final int place_autocomplete_prediction_secondary_text = 2131230750;

        public static final int place_autocomplete_search_hint = 2131230751;

        public static final int place_autocomplete_search_text = 2131230752;

        public static final int place_autocomplete_separator = 2131230753;
    }
}
