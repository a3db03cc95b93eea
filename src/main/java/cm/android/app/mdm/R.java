package cm.android.app.mdm;

public final class R {

    public static final class anim {
        public static int slide_left_in = 2130968576;
        public static int slide_left_out = 2130968577;
        public static int slide_right_in = 2130968578;
        public static int slide_right_out = 2130968579;
    }

    public static final class attr {
    }

    public static final class color {
        public static int android_blue = 2131165184;
        public static int background_bg = 2131165185;
        public static int bg_color = 2131165186;
        public static int black = 2131165187;
        public static int button_disabled = 2131165188;
        public static int button_original = 2131165189;
        public static int button_pressed = 2131165190;
        public static int default_color = 2131165191;
        public static int dialog_msg_color = 2131165192;
        public static int gray_dark_text_color = 2131165193;
        public static int gray_light_text_color = 2131165194;
        public static int grey = 2131165195;
        public static int red = 2131165196;
        public static int translucent = 2131165197;
        public static int transparent = 2131165198;
        public static int wall_paper = 2131165199;
        public static int white = 2131165200;
    }

    public static final class dimen {
        public static int activation_flow_divider_top = 2131230720;
        public static int item = 2131230721;
    }

    public static final class drawable {
        public static int activation_button = 2130837504;
        public static int activation_edittext = 2130837505;
        public static int activation_flow_divider_dark = 2130837506;
        public static int activation_flow_divider_light = 2130837507;
        public static int activation_flow_finish_dark = 2130837508;
        public static int activation_flow_finish_light = 2130837509;
        public static int activation_flow_second_dark = 2130837510;
        public static int activation_flow_second_light = 2130837511;
        public static int activation_flow_start_dark = 2130837512;
        public static int activation_flow_start_light = 2130837513;
        public static int activation_flow_third_dark = 2130837514;
        public static int activation_flow_third_light = 2130837515;
        public static int btn_add_accounts_normal = 2130837516;
        public static int btn_add_accounts_pressed = 2130837517;
        public static int button_disabled = 2130837518;
        public static int button_original = 2130837519;
        public static int button_pressed = 2130837520;
        public static int close = 2130837521;
        public static int default_bg = 2130837522;
        public static int default_wall_paper = 2130837523;
        public static int dialog_bg = 2130837524;
        public static int edit_focused = 2130837525;
        public static int edit_normal = 2130837526;
        public static int ic_launcher = 2130837527;
        public static int loading_progress = 2130837528;
        public static int loading_progress_medium = 2130837529;
        public static int logo = 2130837530;
        public static int title_bar_bg_gray = 2130837531;
        public static int wall_paper = 2130837532;
        public static int welcome_bg = 2130837533;
        public static int welcome_loading = 2130837534;
        public static int translucent_background = 2130837535;
    }

    public static final class string {
        public static int agree = 2131296256;
        public static int app_init = 2131296257;
        public static int app_name = 2131296258;
        public static int btn_active = 2131296259;
        public static int btn_scan = 2131296260;
        public static int cancel = 2131296261;
        public static int confirm = 2131296262;
        public static int cus_service_dialog_title = 2131296263;
        public static int device_des = 2131296264;
        public static int different_password = 2131296265;
        public static int different_pattern = 2131296266;
        public static int exit = 2131296267;
        public static int hello_blank_fragment = 2131296268;
        public static int http_exception = 2131296269;
        public static int loading = 2131296270;
        public static int loading_ver_check = 2131296271;
        public static int lock_work_area = 2131296272;
        public static int lock_work_default = 2131296273;
        public static int login_text_wifi_disable = 2131296274;
        public static int logout_info = 2131296275;
        public static int mdm_app_label = 2131296276;
        public static int net_unavailable = 2131296277;
        public static int next = 2131296278;
        public static int retry = 2131296279;
        public static int set_password = 2131296280;
        public static int set_workarea_password = 2131296281;
        public static int tv_active = 2131296282;
        public static int tv_active_device = 2131296283;
        public static int tv_active_failed = 2131296284;
        public static int tv_active_successed = 2131296285;
        public static int tv_activing = 2131296286;
        public static int tv_code = 2131296287;
        public static int tv_info = 2131296288;
        public static int tv_server_url = 2131296289;
        public static int unlock_work_area = 2131296290;
        public static int upgrade = 2131296291;
        public static int upgrade_confirm_content = 2131296292;
        public static int upgrade_confirm_title = 2131296293;
        public static int upgrade_download_content = 2131296294;
        public static int upgrade_download_title = 2131296295;
        public static int upgrade_fail_content = 2131296296;
        public static int upgrade_fail_title = 2131296297;
        public static int what_206 = 2131296298;
        public static int wizard_text = 2131296299;
    }

    public static final class raw {
        public static int chime = 2131099648;
    }

    public static final class style {
        public static int Activity_Animation_Style = 2131361792;
        public static int Activity_Translucent = 2131361793;
        public static int AppTheme = 2131361794;
        public static int Dialog = 2131361795;
        public static int Dialog_Full_Transparent = 2131361796;
        public static int Theme = 2131361797;
        public static int Theme_Activity = 2131361798;
        public static int Theme_Activity_Animation = 2131361799;
        public static int Theme_Base_Dialog_Fragment_1 = 2131361800;
        public static int Theme_Base_Dialog_Fragment_2 = 2131361801;
        public static int Theme_Base_Dialog_Fragment_3 = 2131361802;
        public static int Theme_Base_Dialog_Fragment_4 = 2131361803;
        public static int activationButton = 2131361804;
        public static int activeEditText = 2131361805;
        public static int active_failed_dialog = 2131361806;
    }

    public static final class layout {
        public static int activation_flow = 2130903040;
        public static int activation_license = 2130903041;
        public static int active_count = 2130903042;
        public static int active_dialog = 2130903043;
        public static int active_failed_dialog = 2130903044;
        public static int activity_init = 2130903045;
        public static int activity_lock_workarea = 2130903046;
        public static int activity_wizard = 2130903047;
        public static int dialog_fragment_loading = 2130903048;
        public static int fragment_active = 2130903049;
        public static int fragment_container = 2130903050;
        public static int fragment_welcome = 2130903051;
        public static int p_activity_init = 2130903052;
        public static int progress_bar = 2130903053;
        public static int upgrade_main_activity = 2130903054;
    }

    public static final class id {
        public static int activation_bottom_bar = 2131427336;
        public static int activation_flow = 2131427328;
        public static int activation_flow_divider1 = 2131427330;
        public static int activation_flow_divider2 = 2131427332;
        public static int activation_flow_divider3 = 2131427334;
        public static int activation_flow_finish = 2131427335;
        public static int activation_flow_second = 2131427331;
        public static int activation_flow_start = 2131427329;
        public static int activation_flow_third = 2131427333;
        public static int btn_active = 2131427345;
        public static int btn_next = 2131427339;
        public static int btn_scan = 2131427346;
        public static int btn_set_password = 2131427350;
        public static int cb_agree = 2131427337;
        public static int common = 2131427342;
        public static int content = 2131427341;
        public static int dg_message = 2131427348;
        public static int et_code = 2131427344;
        public static int et_server_url = 2131427343;
        public static int fragment_container = 2131427353;
        public static int init_imgview_bg = 2131427354;
        public static int progress = 2131427351;
        public static int progressBar = 2131427347;
        public static int show_user_experience_improve_plan = 2131427338;
        public static int text = 2131427349;
        public static int tv_title = 2131427352;
        public static int webView_license = 2131427340;
    }
}
