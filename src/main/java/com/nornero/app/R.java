package com.nornero.app;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static int logo_heartbeat = 2130771993;
        public static int nudge_pulse_ring = 2130771994;
        public static int nudge_pulse_ring_outer = 2130771995;
        public static int nudge_shake = 2130771996;
        public static int pulse_ring = 2130771997;
        public static int pulse_ring_outer = 2130771998;
    }

    public static final class color {
        private color() {}

        public static int call_accent = 2131034153;
        public static int call_accept = 2131034154;
        public static int call_avatar = 2131034155;
        public static int call_bg_center = 2131034156;
        public static int call_bg_end = 2131034157;
        public static int call_bg_start = 2131034158;
        public static int call_control = 2131034159;
        public static int call_control_active = 2131034160;
        public static int call_decline = 2131034161;
        public static int call_pulse_inner = 2131034164;
        public static int call_pulse_outer = 2131034165;
        public static int call_text = 2131034166;
        public static int call_text_dim = 2131034167;
        public static int call_text_muted = 2131034168;
        public static int chatnode_bg = 2131034169;
        public static int chatnode_blue = 2131034170;
        public static int chatnode_text = 2131034171;
        public static int chatnode_text_muted = 2131034172;
        public static int ic_launcher_background = 2131034183;
        public static int splash_bg = 2131034212;
        public static int splash_ink = 2131034213;
        public static int splash_muted = 2131034214;
        public static int splash_track = 2131034215;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_call_icon_circle = 2131165263;
        public static int bg_incoming_call = 2131165264;
        public static int bg_nudge_icon_circle = 2131165265;
        public static int bg_nudge_pulse_ring = 2131165266;
        public static int bg_nudge_pulse_ring_outer = 2131165267;
        public static int bg_pulse_ring = 2131165268;
        public static int bg_pulse_ring_outer = 2131165269;
        public static int btn_accept_bg = 2131165270;
        public static int btn_control_active_bg = 2131165275;
        public static int btn_control_bg = 2131165276;
        public static int btn_decline_bg = 2131165277;
        public static int btn_nudge_dismiss_bg = 2131165278;
        public static int btn_nudge_open_bg = 2131165279;
        public static int ic_bell = 2131165284;
        public static int ic_call_accept = 2131165285;
        public static int ic_call_end = 2131165292;
        public static int ic_chatnode_logo = 2131165293;
        public static int ic_launcher = 2131165294;
        public static int ic_mic = 2131165295;
        public static int ic_mic_off = 2131165296;
        public static int ic_notification = 2131165297;
        public static int ic_speaker = 2131165298;
        public static int ic_speaker_off = 2131165299;
        public static int ic_videocam = 2131165300;
        public static int logo_dark = 2131165301;
        public static int splash_logo_tile = 2131165315;
        public static int splash_progress = 2131165316;
        public static int tv_banner = 2131165320;
    }

    public static final class id {
        private id() {}

        public static int brandGroup = 2131230785;
        public static int brandingSection = 2131230786;
        public static int btnAccept = 2131230787;
        public static int btnDecline = 2131230788;
        public static int btnDismiss = 2131230789;
        public static int btnEndCall = 2131230790;
        public static int btnMute = 2131230791;
        public static int btnOpenChat = 2131230792;
        public static int btnSpeaker = 2131230793;
        public static int callStatus = 2131230795;
        public static int callTypeIcon = 2131230796;
        public static int callTypeLabel = 2131230797;
        public static int callerName = 2131230798;
        public static int contentRoot = 2131230806;
        public static int controlsRow = 2131230807;
        public static int labelMute = 2131230831;
        public static int labelSpeaker = 2131230832;
        public static int loadingLogo = 2131230837;
        public static int loadingProgress = 2131230838;
        public static int loadingText = 2131230839;
        public static int loadingView = 2131230840;
        public static int nudgeContent = 2131230850;
        public static int nudgeIcon = 2131230851;
        public static int nudgePulseRing = 2131230852;
        public static int nudgePulseRingOuter = 2131230853;
        public static int nudgeSenderName = 2131230854;
        public static int pulseRing = 2131230860;
        public static int pulseRingOuter = 2131230861;
        public static int webView = 2131230926;
    }

    public static final class layout {
        private layout() {}

        public static int activity_incoming_call = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_nudge = 2131427358;
        public static int activity_ongoing_call = 2131427359;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
        public static int ic_notification = 2131492867;
        public static int ic_splash_logo = 2131492868;
    }

    public static final class raw {
        private raw() {}

        public static int nudge = 2131558400;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
    }

    public static final class style {
        private style() {}

        public static int Theme_Chatnode = 2131689738;
        public static int Theme_Chatnode_IncomingCall = 2131689739;
        public static int Theme_Chatnode_Nudge = 2131689740;
        public static int Theme_Chatnode_OngoingCall = 2131689741;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131820544;
    }
}
