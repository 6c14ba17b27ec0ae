package com.obtatec.weibowidget;

public final class R {
    public static final class anim {
        public static final int gn_theme_widget_refreshing=0x7f040000;
    }
    public static final class attr {
        public static final int empty_view_text_color=0x7f010000;
    }
    public static final class dimen {
        public static final int gn_weibo_contacts_list_height=0x7f060000;
        public static final int gn_contact_photo_size=0x7f060001;
        public static final int gn_weibo_widget_photo_size=0x7f060002;
        public static final int gn_empty_view_margin_top=0x7f060003;
    }
    public static final class drawable {
        public static final int gn_actionbar_top_divider=0x7f020000;
        public static final int gn_actionbar_top_divider_dark=0x7f020001;
        public static final int gn_actionbar_top_divider_light=0x7f020002;
        public static final int gn_actionbar_under_divider=0x7f020003;
        public static final int gn_actionbar_under_divider_dark=0x7f020004;
        public static final int gn_background_holo_dark=0x7f020005;
        public static final int gn_contact_photo_dark=0x7f020006;
        public static final int gn_contact_photo_light=0x7f020007;
        public static final int gn_list_empty_image=0x7f020008;
        public static final int gn_listview_divider=0x7f020009;
        public static final int gn_sina_weibo_icon=0x7f02000a;
        public static final int gn_weibo_photo_background=0x7f02000b;
        public static final int gn_weibo_widget_contact_photo=0x7f02000c;
        public static final int gn_weibo_widget_list=0x7f02000d;
        public static final int gn_weibo_widget_multi_preview=0x7f02000e;
        public static final int gn_weibo_widget_refresh=0x7f02000f;
        public static final int gn_weibo_widget_refresh_normal=0x7f020010;
        public static final int gn_weibo_widget_refresh_pressed=0x7f020011;
        public static final int gn_weibo_widget_setting_icon=0x7f020012;
        public static final int gn_weibo_widget_title=0x7f020013;
        public static final int gn_widget_logo=0x7f020014;
        public static final int ic_launcher=0x7f020015;
        public static final int widget_refreshing_1=0x7f020016;
        public static final int widget_refreshing_2=0x7f020017;
        public static final int widget_refreshing_3=0x7f020018;
        public static final int widget_refreshing_4=0x7f020019;
        public static final int widget_refreshing_5=0x7f02001a;
        public static final int widget_refreshing_6=0x7f02001b;
        public static final int widget_refreshing_7=0x7f02001c;
        public static final int widget_refreshing_8=0x7f02001d;
    }
    public static final class id {
        public static final int network_tv_tip=0x7f0a0000;
        public static final int network_without_tip=0x7f0a0001;
        public static final int network_done=0x7f0a0002;
        public static final int list_container=0x7f0a0003;
        public static final int weibo_contacts_list=0x7f0a0004;
        public static final int empty=0x7f0a0005;
        public static final int weibo_contacts_list_list_empty=0x7f0a0006;
        public static final int gn_contact_item=0x7f0a0007;
        public static final int gn_contact_item_photo=0x7f0a0008;
        public static final int gn_contact_item_name=0x7f0a0009;
        public static final int gn_weibo_item_name=0x7f0a000a;
        public static final int gn_select_chechbox=0x7f0a000b;
        public static final int gn_weibo_widget_multi_title=0x7f0a000c;
        public static final int gn_weibo_widget_multi_text=0x7f0a000d;
        public static final int gn_weibo_widget_multi_setting=0x7f0a000e;
        public static final int gn_weibo_widget_multi_refresh=0x7f0a000f;
        public static final int gn_progress_refreshing=0x7f0a0010;
        public static final int gn_weibo_widget_list_multi=0x7f0a0011;
        public static final int widget_list_multi_empty_view=0x7f0a0012;
        public static final int gn_widget_listview_item=0x7f0a0013;
        public static final int gn_weibo_multi_photo=0x7f0a0014;
        public static final int gn_multi_contact_name=0x7f0a0015;
        public static final int gn_multi_weibo_update_time=0x7f0a0016;
        public static final int gn_multi_weibo_info=0x7f0a0017;
        public static final int loading_container=0x7f0a0018;
        public static final int progress_loading=0x7f0a0019;
        public static final int loading=0x7f0a001a;
        public static final int gn_weibo_contacts_refresh=0x7f0a001b;
        public static final int gn_associate_done=0x7f0a001c;
    }
    public static final class layout {
        public static final int gn_custom_dialog=0x7f030000;
        public static final int gn_weibo_contacts_activity=0x7f030001;
        public static final int gn_weibo_contacts_fragment=0x7f030002;
        public static final int gn_weibo_contacts_list_item=0x7f030003;
        public static final int gn_weibo_widget_multi=0x7f030004;
        public static final int gn_widget_list_item=0x7f030005;
        public static final int wait_cursor=0x7f030006;
    }
    public static final class menu {
        public static final int gn_associate_action=0x7f090000;
    }
    public static final class string {
        public static final int hello=0x7f070000;
        public static final int app_name=0x7f070001;
        public static final int gn_weibo_widget_label=0x7f070002;
        public static final int gn_weibo_widget_loading=0x7f070003;
        public static final int gn_get_weibo_user=0x7f070004;
        public static final int gn_weibo_add_contact=0x7f070005;
        public static final int gn_get_weibo_loading=0x7f070006;
        public static final int gn_weibo_contacts_title=0x7f070007;
        public static final int gn_loading_phones=0x7f070008;
        public static final int gn_no_phone_number=0x7f070009;
        public static final int gn_loading_weibo_info=0x7f07000a;
        public static final int gn_connection_timeout=0x7f07000b;
        public static final int gn_network_connection_error=0x7f07000c;
        public static final int gn_refresh_error=0x7f07000d;
        public static final int gn_done=0x7f07000e;
        public static final int gn_refresh=0x7f07000f;
        public static final int gn_associate=0x7f070010;
        public static final int gn_cancel_associate=0x7f070011;
        public static final int weibo_info_saved=0x7f070012;
        public static final int weibo_info_saving=0x7f070013;
        public static final int gn_weibo_text_is_null=0x7f070014;
        public static final int gn_weibo_not_install=0x7f070015;
        public static final int gn_weibo_not_login=0x7f070016;
        public static final int gn_weibo_not_match=0x7f070017;
        public static final int gn_services_not_login=0x7f070018;
        public static final int gn_not_bind_weibo=0x7f070019;
        public static final int gn_get_userinfo_error=0x7f07001a;
        public static final int gn_get_weiboinfo_error=0x7f07001b;
        public static final int gn_please_add_contact_to_widget=0x7f07001c;
        public static final int gn_start_scanning=0x7f07001d;
        public static final int gn_max_support_warning=0x7f07001e;
        public static final int gn_refreshing_weibo_info=0x7f07001f;
        public static final int gn_refresh_weibo_info_error=0x7f070020;
        public static final int gn_bind_account_service_error=0x7f070021;
        public static final int gn_refresh_frequently=0x7f070022;
        public static final int gn_refresh_access_token_inviable=0x7f070023;
        public static final int gn_weibo_not_bind_phone=0x7f070024;
        public static final int gn_network_tip_title=0x7f070025;
        public static final int gn_network_tip_body=0x7f070026;
        public static final int gn_network_without_tip=0x7f070027;
        public static final int gn_network_know_it=0x7f070028;
        public static final int gn_not_add_contact_to_widget=0x7f070029;
        public static final int gn_contact_not_exist=0x7f07002a;
    }
    public static final class styleable {
        public static final int[] EmptyListView={
            0x7f010000
        };
        public static final int EmptyListView_empty_view_text_color=0;
    };
    public static final class style {
        public static final int TransparentTheme=0x7f080000;
        public static final int LightTheme=0x7f080001;
        public static final int DarkTheme=0x7f080002;
        public static final int EmptyTheme=0x7f080003;
        public static final int GN_actionBarStyle=0x7f080004;
        public static final int GN_actionBarStyle_dark=0x7f080005;
        public static final int GN_actionBarStyle_light=0x7f080006;
        public static final int ThemeWidgetProgressStyle=0x7f080007;
        public static final int WidgetListViewStyle=0x7f080008;
        public static final int LightDialogTheme=0x7f080009;
        public static final int DarkDialogTheme=0x7f08000a;
    }
    public static final class xml {
        public static final int gn_weibo_widget_info_multi=0x7f050000;
    }
}
