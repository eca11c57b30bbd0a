package com.obteza.hbm.edaqconnect;

public final class R {
    public static final class array {
        public static final int pref_col_options=0x7f070000;
        public static final int pref_col_values=0x7f070001;
        public static final int pref_example_list_titles=0x7f070002;
        public static final int pref_example_list_values=0x7f070003;
        public static final int pref_license=0x7f070004;
        public static final int pref_license_value=0x7f070005;
        public static final int pref_rate_chart_options=0x7f070006;
        public static final int pref_rate_chart_values=0x7f070007;
        public static final int pref_rate_status_options=0x7f070008;
        public static final int pref_rate_status_values=0x7f070009;
        public static final int pref_sig_fig_options=0x7f07000a;
        public static final int pref_sig_fig_values=0x7f07000b;
        public static final int pref_sync_frequency_titles=0x7f07000c;
        public static final int pref_sync_frequency_values=0x7f07000d;
    }
    public static final class attr {
    }
    public static final class dimen {

        /**
         * Resource reference to a dimension used for padding along the edges of
					layouts and views.
					For translucent system UI modes, these padding values are also used to
					ensure content is within the safe translucent regions.

         */
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
        public static final int navigation_drawer_width=0x7f060002;
    }
    public static final class drawable {
        public static final int background_activated=0x7f020000;
        public static final int border=0x7f020001;
        public static final int border_inv=0x7f020002;
        public static final int border_inv_red=0x7f020003;
        public static final int border_inv_yellow=0x7f020004;
        public static final int border_orange=0x7f020005;
        public static final int border_orange_inv=0x7f020006;
        public static final int border_red=0x7f020007;
        public static final int border_yellow=0x7f020008;
        public static final int drawer_shadow=0x7f020009;
        public static final int edaq_logo=0x7f02000a;
        public static final int ic_action_email=0x7f02000b;
        public static final int ic_action_refresh=0x7f02000c;
        public static final int ic_drawer=0x7f02000d;
        public static final int ic_launcher=0x7f02000e;
    }
    public static final class id {
        public static final int HDD_bar=0x7f0a001e;
        public static final int HDD_text=0x7f0a001f;
        public static final int action_add=0x7f0a003d;
        public static final int action_delete=0x7f0a003e;
        public static final int action_settings=0x7f0a003b;
        public static final int alarm_image=0x7f0a0035;
        public static final int aprHistoryPlot=0x7f0a0030;
        public static final int battery_label=0x7f0a0020;
        public static final int battery_level=0x7f0a0021;
        public static final int battery_text=0x7f0a0022;
        public static final int chan_list=0x7f0a001a;
        public static final int container=0x7f0a0000;
        public static final int dialog_ip_ipPicker=0x7f0a0013;
        public static final int digital_readout_layout=0x7f0a0016;
        public static final int digital_readout_textView=0x7f0a0015;
        public static final int digital_readout_title=0x7f0a0014;
        public static final int digital_readout_units=0x7f0a0017;
        public static final int file_name=0x7f0a000f;
        public static final int file_select=0x7f0a0012;
        public static final int file_size=0x7f0a0011;
        public static final int file_state=0x7f0a0010;
        public static final int greenLightStatusView=0x7f0a0003;
        public static final int greenLightView=0x7f0a0026;
        public static final int grey_area=0x7f0a000c;
        public static final int gridView=0x7f0a0025;
        public static final int help_setting=0x7f0a003a;
        public static final int invert=0x7f0a003c;
        public static final int limit_margin=0x7f0a0009;
        public static final int list_checkbox=0x7f0a0036;
        public static final int lower_display=0x7f0a000a;
        public static final int lower_limit=0x7f0a0007;
        public static final int lower_margin=0x7f0a000b;
        public static final int main_layout=0x7f0a0006;
        public static final int menu_item_link=0x7f0a0039;
        public static final int menu_item_refresh=0x7f0a003f;
        public static final int menu_item_reset=0x7f0a0038;
        public static final int menu_item_support_email=0x7f0a0037;
        public static final int noChansFound=0x7f0a0019;
        public static final int noPlotFound=0x7f0a002e;
        public static final int noRunsFound=0x7f0a002b;
        public static final int pager=0x7f0a0002;
        public static final int plot_image=0x7f0a002f;
        public static final int progressBar1=0x7f0a002a;
        public static final int progressBar2=0x7f0a0018;
        public static final int progressBar3=0x7f0a002d;
        public static final int ram_label=0x7f0a001d;
        public static final int redLightStatusView=0x7f0a0005;
        public static final int redLightView=0x7f0a0028;
        public static final int run_list=0x7f0a002c;
        public static final int section_label=0x7f0a0029;
        public static final int start_button=0x7f0a0023;
        public static final int status_bar=0x7f0a0001;
        public static final int status_file=0x7f0a001b;
        public static final int status_list_content=0x7f0a0033;
        public static final int status_list_title=0x7f0a0032;
        public static final int status_run=0x7f0a001c;
        public static final int text_list_itemView=0x7f0a0034;
        public static final int upper_display=0x7f0a000e;
        public static final int upper_limit=0x7f0a0008;
        public static final int upper_margin=0x7f0a000d;
        public static final int view_button=0x7f0a0024;
        public static final int web_help_view=0x7f0a0031;
        public static final int yellowLightStatusView=0x7f0a0004;
        public static final int yellowLightView=0x7f0a0027;
    }
    public static final class layout {
        public static final int activity_blank=0x7f030000;
        public static final int activity_connected=0x7f030001;
        public static final int activity_digital_readout=0x7f030002;
        public static final int activity_main=0x7f030003;
        public static final int activity_strip_chart=0x7f030004;
        public static final int dialog_alert=0x7f030005;
        public static final int dialog_file=0x7f030006;
        public static final int dialog_ip=0x7f030007;
        public static final int digital_readout=0x7f030008;
        public static final int digital_readout_horizontal=0x7f030009;
        public static final int fragment_chan_selector=0x7f03000a;
        public static final int fragment_connected=0x7f03000b;
        public static final int fragment_digital_readout=0x7f03000c;
        public static final int fragment_digital_readout_list=0x7f03000d;
        public static final int fragment_main=0x7f03000e;
        public static final int fragment_run_selector=0x7f03000f;
        public static final int fragment_sie_plot=0x7f030010;
        public static final int fragment_status=0x7f030011;
        public static final int fragment_strip_chart=0x7f030012;
        public static final int help_file=0x7f030013;
        public static final int status_list_item=0x7f030014;
        public static final int text_list_item=0x7f030015;
    }
    public static final class menu {
        public static final int channel_list_item_context=0x7f090000;
        public static final int connected=0x7f090001;
        public static final int digital_readout=0x7f090002;
        public static final int global=0x7f090003;
        public static final int main=0x7f090004;
        public static final int menu_blank=0x7f090005;
        public static final int refresh_connected_fragment=0x7f090006;
        public static final int strip_chart=0x7f090007;
    }
    public static final class string {
        public static final int action_delete=0x7f080000;
        public static final int action_example=0x7f080001;
        public static final int action_settings=0x7f080002;
        public static final int alert_level_add=0x7f080003;
        public static final int alert_level_dialog_name=0x7f080004;
        public static final int alert_level_strip=0x7f080005;
        public static final int app_name=0x7f080006;
        public static final int app_support_subject=0x7f080007;
        public static final int battery_title=0x7f080008;
        public static final int button_start=0x7f080009;
        public static final int button_stop=0x7f08000a;
        public static final int connected=0x7f08000b;
        public static final int connection_failed_toast=0x7f08000c;
        public static final int deselect=0x7f08000d;
        public static final int download_complete=0x7f08000e;
        public static final int edaq_reset_toast=0x7f08000f;
        public static final int end_test=0x7f080010;
        public static final int enter_address=0x7f080011;
        public static final int failed_connection=0x7f080012;
        public static final int failed_test_tce=0x7f080013;
        public static final int file_delete=0x7f080014;
        public static final int file_deleted_toast=0x7f080015;
        public static final int file_dialog_name=0x7f080016;
        public static final int file_download=0x7f080017;
        public static final int file_reinit=0x7f080018;
        public static final int file_select=0x7f080019;
        public static final int hello_world=0x7f08001a;
        public static final int help_settings=0x7f08001b;
        public static final int ip_adder_title=0x7f08001c;
        public static final int ip_deleter_title=0x7f08001d;
        public static final int ip_dialog_hint=0x7f08001e;
        public static final int link=0x7f08001f;
        public static final int log_file_failed=0x7f080020;
        public static final int navigation_drawer_close=0x7f080021;
        public static final int navigation_drawer_open=0x7f080022;
        public static final int no_chans_found=0x7f080023;
        public static final int no_connection_found=0x7f080024;
        public static final int no_connection_toast=0x7f080025;
        public static final int no_plot_found=0x7f080026;
        public static final int no_runs_found=0x7f080027;
        public static final int pref_col_default=0x7f080028;
        public static final int pref_col_dialog_title=0x7f080029;
        public static final int pref_col_title=0x7f08002a;
        public static final int pref_default_display_name=0x7f08002b;
        public static final int pref_description_social_recommendations=0x7f08002c;
        public static final int pref_header_data_sync=0x7f08002d;
        public static final int pref_header_general=0x7f08002e;
        public static final int pref_header_notifications=0x7f08002f;
        public static final int pref_rate_chart_default=0x7f080030;
        public static final int pref_rate_chart_dialog_title=0x7f080031;
        public static final int pref_rate_chart_title=0x7f080032;
        public static final int pref_rate_display_dialog_title=0x7f080033;
        public static final int pref_rate_display_title=0x7f080034;
        public static final int pref_rate_status_default=0x7f080035;
        public static final int pref_rate_status_dialog_title=0x7f080036;
        public static final int pref_rate_status_title=0x7f080037;
        public static final int pref_ringtone_silent=0x7f080038;
        public static final int pref_sig_fig_default=0x7f080039;
        public static final int pref_sig_figs_dialog_title=0x7f08003a;
        public static final int pref_sig_figs_title=0x7f08003b;
        public static final int pref_title_add_friends_to_messages=0x7f08003c;
        public static final int pref_title_display_name=0x7f08003d;
        public static final int pref_title_new_message_notifications=0x7f08003e;
        public static final int pref_title_ringtone=0x7f08003f;
        public static final int pref_title_social_recommendations=0x7f080040;
        public static final int pref_title_sync_frequency=0x7f080041;
        public static final int pref_title_system_sync_settings=0x7f080042;
        public static final int pref_title_vibrate=0x7f080043;
        public static final int ram_title=0x7f080044;
        public static final int refresh_channels=0x7f080045;

        /**
         * Send Reset eDaq Command
         */
        public static final int reset_edaq=0x7f080046;
        public static final int select_edaq=0x7f080047;
        public static final int send_by_email=0x7f080048;
        public static final int status=0x7f080049;
        public static final int support_email=0x7f08004a;
        public static final int support_email_address=0x7f08004b;
        public static final int support_text_attached=0x7f08004c;
        public static final int support_text_failed=0x7f08004d;
        public static final int test_already_started_toast=0x7f08004e;
        public static final int test_already_stopped_toast=0x7f08004f;
        public static final int test_ended_toast=0x7f080050;
        public static final int test_initialized_toast=0x7f080051;
        public static final int test_not_initialized_toast=0x7f080052;
        public static final int test_started_toast=0x7f080053;
        public static final int test_starting_toast=0x7f080054;
        public static final int test_stopped_toast=0x7f080055;
        public static final int test_stopping_toast=0x7f080056;
        public static final int title_activity_blank=0x7f080057;
        public static final int title_activity_connected=0x7f080058;
        public static final int title_activity_digital_readout=0x7f080059;
        public static final int title_activity_settings=0x7f08005a;
        public static final int title_activity_strip_chart=0x7f08005b;
        public static final int title_no_ip=0x7f08005c;
        public static final int title_section1=0x7f08005d;
        public static final int title_section2=0x7f08005e;
        public static final int title_section3=0x7f08005f;
        public static final int view_meters=0x7f080060;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;

        /**
         * This theme inherits from the basic one above. You can put here
	 * platform-agnostic custom definitions.
         */
        public static final int AppTheme=0x7f050001;
    }
    public static final class xml {
        public static final int pref_data_sync=0x7f040000;
        public static final int pref_general=0x7f040001;
        public static final int pref_headers=0x7f040002;
        public static final int pref_notification=0x7f040003;
        public static final int preferences=0x7f040004;
    }
}
