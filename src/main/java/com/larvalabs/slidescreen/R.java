package com.larvalabs.slidescreen;

public final class R {
    public static final class styleable {
        public static final int ApplicationsStackLayout_marginBottom = 4;
        public static final int ApplicationsStackLayout_marginLeft = 1;
        public static final int ApplicationsStackLayout_marginRight = 3;
        public static final int ApplicationsStackLayout_marginTop = 2;
        public static final int ApplicationsStackLayout_stackOrientation = 0;
        public static final int com_admob_android_ads_AdView_backgroundColor = 1;
        public static final int com_admob_android_ads_AdView_isGoneWithoutAd = 5;
        public static final int com_admob_android_ads_AdView_keywords = 3;
        public static final int com_admob_android_ads_AdView_refreshInterval = 4;
        public static final int com_admob_android_ads_AdView_testing = 0;
        public static final int com_admob_android_ads_AdView_textColor = 2;
        public static final int[] ApplicationsStackLayout = { 2130771968, 2130771969, 2130771970, 2130771971, 2130771972 };
        public static final int[] com_admob_android_ads_AdView = { 2130771973, 2130771974, 2130771975, 2130771976, 2130771977, 2130771978 };
    }
    
    public static final class style {
        public static final int Theme = 2131230720;
        public static final int Theme_NoBackground = 2131230721;
    }
    
    public static final class string {
        public static final int app_name = 2131165184;
        public static final int app_name_pro = 2131165185;
        public static final int app_prefs_name = 2131165186;
        public static final int app_readeractivity_name = 2131165187;
        public static final int home_title = 2131165188;
        public static final int menu_search = 2131165191;
        public static final int menu_settings = 2131165192;
        public static final int menu_wallpaper = 2131165190;
        public static final int show_all_apps = 2131165189;
        public static final int wallpaper_instructions = 2131165193;
    }
    
    public static final class raw {
        public static final int boygeniusreport1259345445000 = 2131034112;
        public static final int readercolors = 2131034113;
        public static final int smokingapples1259333263000 = 2131034114;
        public static final int smokingapples1259532338000 = 2131034115;
        public static final int smokingapples1259594193000 = 2131034116;
    }
    
    public static final class layout {
        public static final int all_applications_button = 2130903040;
        public static final int application = 2130903041;
        public static final int favorite = 2130903042;
        public static final int home = 2130903043;
        public static final int larva_ad = 2130903044;
        public static final int loginpreferences = 2130903045;
        public static final int main = 2130903046;
        public static final int medialets_ad = 2130903047;
        public static final int shortcutbar = 2130903048;
        public static final int wallpaper = 2130903049;
        public static final int weatherlocation = 2130903050;
        public static final int wizard = 2130903051;
    }
    
    public static final class id {
        public static final int ad_text_image = 2131099656;
        public static final int all_apps = 2131099655;
        public static final int banner_view_one = 2131099663;
        public static final int check_button = 2131099660;
        public static final int check_group = 2131099661;
        public static final int check_results = 2131099662;
        public static final int gallery = 2131099666;
        public static final int horizontal = 2131099648;
        public static final int label = 2131099652;
        public static final int login_password = 2131099659;
        public static final int login_username = 2131099658;
        public static final int right_icon = 2131099657;
        public static final int shortcut_bar = 2131099664;
        public static final int shortcut_gallery = 2131099653;
        public static final int shortcut_grid = 2131099665;
        public static final int show_all_apps = 2131099650;
        public static final int show_all_apps_check = 2131099651;
        public static final int thin_line = 2131099654;
        public static final int vertical = 2131099649;
        public static final int weather_location = 2131099667;
        public static final int wizard_back_button = 2131099670;
        public static final int wizard_next_button = 2131099671;
        public static final int wizard_title = 2131099668;
        public static final int wizard_webview = 2131099669;
    }
    
    public static final class drawable {
        public static final int all_applications = 2130837504;
        public static final int all_applications_background = 2130837505;
        public static final int all_applications_button_background = 2130837506;
        public static final int all_applications_label_background = 2130837507;
        public static final int application_background = 2130837508;
        public static final int application_background_static = 2130837509;
        public static final int background = 2130837510;
        public static final int background_shadow = 2130837511;
        public static final int bg_statusbar = 2130837512;
        public static final int bg_statusbar_touchdown = 2130837513;
        public static final int black_white_gradient = 2130837514;
        public static final int facebook_icon = 2130837515;
        public static final int favorite_background = 2130837516;
        public static final int focused_application_background_static = 2130837517;
        public static final int focused_application_background_static3 = 2130837518;
        public static final int free_icon = 2130837519;
        public static final int grid_selector = 2130837520;
        public static final int hide_all_applications = 2130837521;
        public static final int ic_launcher_allhide = 2130837522;
        public static final int ic_launcher_allshow = 2130837523;
        public static final int ic_launcher_home = 2130837524;
        public static final int icon_app = 2130837525;
        public static final int icon_calendar = 2130837526;
        public static final int icon_email = 2130837527;
        public static final int icon_empty = 2130837528;
        public static final int icon_facebook = 2130837529;
        public static final int icon_news = 2130837530;
        public static final int icon_phone = 2130837531;
        public static final int icon_sms = 2130837532;
        public static final int icon_stocks = 2130837533;
        public static final int icon_twitter = 2130837534;
        public static final int list_shadow = 2130837535;
        public static final int pressed_application_background_static = 2130837536;
        public static final int pro_ad = 2130837537;
        public static final int pro_icon = 2130837538;
        public static final int show_all_applications = 2130837539;
        public static final int tiled_background = 2130837540;
        public static final int title_colorbars = 2130837541;
        public static final int title_colorbars_flat = 2130837542;
        public static final int twitter_icon = 2130837543;
        public static final int wthr_cloudy = 2130837544;
        public static final int wthr_cloudy_night = 2130837545;
        public static final int wthr_partlycloudy = 2130837546;
        public static final int wthr_partlycloudy_night = 2130837547;
        public static final int wthr_rain = 2130837548;
        public static final int wthr_rain_night = 2130837549;
        public static final int wthr_snow = 2130837550;
        public static final int wthr_snow_night = 2130837551;
        public static final int wthr_sunny = 2130837552;
        public static final int wthr_sunny_night = 2130837553;
    }
    
    public static final class color {
        public static final int bright_text_dark_focused = 2131296256;
    }
    
    public static final class attr {
        public static final int backgroundColor = 2130771974;
        public static final int isGoneWithoutAd = 2130771978;
        public static final int keywords = 2130771976;
        public static final int marginBottom = 2130771972;
        public static final int marginLeft = 2130771969;
        public static final int marginRight = 2130771971;
        public static final int marginTop = 2130771970;
        public static final int refreshInterval = 2130771977;
        public static final int stackOrientation = 2130771968;
        public static final int testing = 2130771973;
        public static final int textColor = 2130771975;
    }
    
    public static final class anim {
        public static final int fade_in = 2130968576;
        public static final int fade_out = 2130968577;
        public static final int grid_entry = 2130968578;
        public static final int grid_exit = 2130968579;
        public static final int hide_applications = 2130968580;
        public static final int show_applications = 2130968581;
    }
}
