package jp.galmerio.oshiraseshare;

/** 自動生成されるファイルです。変更しないでください */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int init_setting_image=0x7f020001;
        public static final int setup_back=0x7f020002;
        public static final int splash_using_image=0x7f020003;
        public static final int status_icon=0x7f020004;
    }
    public static final class id {
        public static final int btn_ok=0x7f080015;
        public static final int button_close=0x7f080007;
        public static final int button_scan=0x7f08000d;
        public static final int connect_scan=0x7f080016;
        public static final int device_list=0x7f080008;
        public static final int device_name=0x7f080002;
        public static final int display_check=0x7f080014;
        public static final int explanation=0x7f080012;
        public static final int init_entry=0x7f080011;
        public static final int init_explanation1=0x7f08000f;
        public static final int init_explanation2=0x7f080010;
        public static final int init_title=0x7f08000e;
        public static final int layout_btset_root=0x7f080000;
        public static final int mac_address=0x7f080004;
        public static final int new_devices=0x7f08000c;
        public static final int paired_devices=0x7f08000a;
        public static final int service=0x7f080006;
        public static final int show_device_info=0x7f080017;
        public static final int splash=0x7f080013;
        public static final int title_device_name=0x7f080001;
        public static final int title_mac_address=0x7f080003;
        public static final int title_new_devices=0x7f08000b;
        public static final int title_paired_devices=0x7f080009;
        public static final int title_service=0x7f080005;
    }
    public static final class layout {
        public static final int btset_on_dialog=0x7f030000;
        public static final int device_info=0x7f030001;
        public static final int device_list=0x7f030002;
        public static final int device_name=0x7f030003;
        public static final int initsetting=0x7f030004;
        public static final int main=0x7f030005;
        public static final int splash=0x7f030006;
    }
    public static final class menu {
        public static final int option_menu=0x7f070000;
    }
    public static final class string {
        public static final int Btn_OFF=0x7f050020;
        public static final int Btn_OK=0x7f050023;
        public static final int Btn_ON=0x7f05001f;
        public static final int Btn_Start=0x7f050021;
        public static final int Btn_Stop=0x7f050022;
        public static final int Msg_Bluetoorh_NoConeect=0x7f050024;
        public static final int Msg_Bluetoorh_Start=0x7f050025;
        public static final int Msg_Bluetoorh_Stoped=0x7f050026;
        public static final int Msg_Notifi_Disp=0x7f050027;
        public static final int Title_Dialog=0x7f050001;
        public static final int Title_Notifi=0x7f050002;
        public static final int Txt_AppStart=0x7f050003;
        public static final int Txt_Display=0x7f05000c;
        public static final int Txt_Email=0x7f050006;
        public static final int Txt_Gmail=0x7f050008;
        public static final int Txt_SMS=0x7f050007;
        public static final int Txt_Select=0x7f050005;
        public static final int Txt_Splash=0x7f05000b;
        public static final int Txt_StartInfo=0x7f050004;
        public static final int app_name=0x7f050000;
        public static final int bt_not_enabled_leaving=0x7f050038;
        public static final int btset_on_message=0x7f050018;
        public static final int btset_on_no_button=0x7f05001a;
        public static final int btset_on_task_message=0x7f05001b;
        public static final int btset_on_title=0x7f050017;
        public static final int btset_on_yes_button=0x7f050019;
        public static final int button_close=0x7f050037;
        public static final int button_scan=0x7f050031;
        public static final int comfirm_gmail_button=0x7f050016;
        public static final int comfirm_gmail_message=0x7f050015;
        public static final int connect_device=0x7f050028;
        public static final int desc=0x7f05000d;
        public static final int discoverable=0x7f05002a;
        public static final int init_confirm_message=0x7f050013;
        public static final int init_confirm_ok_button=0x7f050014;
        public static final int init_confirm_title=0x7f050012;
        public static final int init_entry_button=0x7f050011;
        public static final int init_explanation1=0x7f05000f;
        public static final int init_explanation2=0x7f050010;
        public static final int init_title=0x7f05000e;
        public static final int msg_default_progress=0x7f05001e;
        public static final int msg_device_paired_failed=0x7f05001d;
        public static final int msg_device_paired_success=0x7f05001c;
        public static final int none_found=0x7f05002e;
        public static final int none_paired=0x7f05002d;
        public static final int scannable=0x7f050032;
        public static final int scanning=0x7f05002b;
        public static final int select_device=0x7f05002c;
        public static final int selected_device=0x7f050033;
        public static final int share_end=0x7f05000a;
        public static final int share_start=0x7f050009;
        public static final int show_device_info=0x7f050029;
        public static final int title_device_name=0x7f050034;
        public static final int title_mac_address=0x7f050035;
        public static final int title_other_devices=0x7f050030;
        public static final int title_paired_devices=0x7f05002f;
        public static final int title_service=0x7f050036;
    }
    public static final class style {
        public static final int PreferenceListHeader=0x7f060000;
        public static final int Theme_Custom=0x7f060001;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
