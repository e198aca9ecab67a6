package com.meltavel.onboarding.android;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 2131165328;
        public static int ic_launcher_foreground = 2131165329;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_MeltaVelOnboarding = 2131755564;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int locales_config = 2131886082;
        public static int network_security_config = 2131886083;

        private xml() {}
    }

    public static final class string {
        public static int action_configure = 2131689499;
        public static int action_configuring = 2131689500;
        public static int action_done = 2131689501;
        public static int action_hide = 2131689502;
        public static int action_refresh_status = 2131689503;
        public static int action_scan = 2131689504;
        public static int action_scanning = 2131689505;
        public static int action_show = 2131689506;
        public static int action_stop = 2131689507;
        public static int app_name = 2131689509;
        public static int banner_bridge_offline = 2131689511;
        public static int banner_bridge_online = 2131689512;
        public static int banner_bridge_online_on = 2131689513;
        public static int banner_configuring_device = 2131689514;
        public static int banner_connected_tap_configure = 2131689515;
        public static int banner_disconnecting_current = 2131689516;
        public static int banner_scanning = 2131689517;
        public static int banner_steps = 2131689518;
        public static int bluetooth_off = 2131689519;
        public static int bluetooth_ready = 2131689520;
        public static int bluetooth_starting = 2131689521;
        public static int bluetooth_unavailable = 2131689522;
        public static int bluetooth_unsupported = 2131689523;
        public static int bridge_configuring_selected = 2131689530;
        public static int bridge_none_found = 2131689531;
        public static int bridge_title = 2131689532;
        public static int bridge_web_default_model = 2131689533;
        public static int bridge_web_go_local = 2131689534;
        public static int bridge_web_go_online = 2131689535;
        public static int bridge_web_local_unavailable = 2131689536;
        public static int bridge_web_retry = 2131689537;
        public static int bridge_web_searching_detail = 2131689538;
        public static int bridge_web_searching_title = 2131689539;
        public static int bridge_web_setup = 2131689540;
        public static int bridge_web_title = 2131689541;
        public static int bridge_web_unavailable = 2131689542;
        public static int connection_connecting_device = 2131689556;
        public static int connection_disconnected = 2131689557;
        public static int connection_discovering_services = 2131689558;
        public static int connection_waiting_notifications = 2131689559;
        public static int device_default_name = 2131689562;
        public static int device_signal = 2131689563;
        public static int error_apply_wifi_failed = 2131689566;
        public static int error_characteristic_discovery_failed = 2131689567;
        public static int error_connect_device_first = 2131689568;
        public static int error_disconnected_with_reason = 2131689569;
        public static int error_enter_wifi_name = 2131689570;
        public static int error_link_not_ready = 2131689572;
        public static int error_not_connected = 2131689573;
        public static int error_notification_setup_failed = 2131689574;
        public static int error_provisioning_service_missing = 2131689575;
        public static int error_rx_missing = 2131689576;
        public static int error_selected_device_missing = 2131689577;
        public static int error_service_discovery_failed = 2131689578;
        public static int error_tx_missing = 2131689579;
        public static int error_write_failed = 2131689580;
        public static int header_subtitle = 2131689584;
        public static int header_tagline = 2131689585;
        public static int header_title = 2131689586;
        public static int permissions_bluetooth_needed = 2131689756;
        public static int permissions_grant = 2131689757;
        public static int prompt_bluetooth_allow = 2131689758;
        public static int prompt_bluetooth_turn_on = 2131689759;
        public static int scan_no_devices = 2131689762;
        public static int setup_recovery_failed = 2131689768;
        public static int setup_title = 2131689769;
        public static int signal_fair = 2131689772;
        public static int signal_good = 2131689773;
        public static int signal_strong = 2131689774;
        public static int signal_weak = 2131689775;
        public static int status_connected_ssid = 2131689780;
        public static int status_ip_address = 2131689781;
        public static int status_portal_active = 2131689782;
        public static int status_ready = 2131689783;
        public static int status_success = 2131689784;
        public static int step_1 = 2131689785;
        public static int step_2 = 2131689786;
        public static int success_rebooting = 2131689787;
        public static int wifi_configured_ssid = 2131689793;
        public static int wifi_note = 2131689794;
        public static int wifi_password_label = 2131689795;
        public static int wifi_password_placeholder = 2131689796;
        public static int wifi_ssid_label = 2131689797;
        public static int wifi_ssid_placeholder = 2131689798;
        public static int wifi_title = 2131689799;

        private string() {}
    }
}
