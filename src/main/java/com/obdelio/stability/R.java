package com.obdelio.stability;

public final class R {
    public static final class attr {
        public static final int backgroundColor=0x7f010000;
        public static final int keywords=0x7f010003;
        public static final int primaryTextColor=0x7f010001;
        public static final int refreshInterval=0x7f010004;
        public static final int secondaryTextColor=0x7f010002;
    }
    public static final class drawable {
        public static final int house_d=0x7f020000;
        public static final int house_k=0x7f020001;
        public static final int house_r=0x7f020002;
        public static final int house_w=0x7f020003;
        public static final int house_wi=0x7f020004;
        public static final int human=0x7f020005;
        public static final int ic_menu_help=0x7f020006;
        public static final int ic_menu_info_details=0x7f020007;
        public static final int ic_menu_share=0x7f020008;
        public static final int ic_menu_star=0x7f020009;
        public static final int icon=0x7f02000a;
        public static final int icon_classic=0x7f02000b;
        public static final int icon_classic_small=0x7f02000c;
        public static final int icon_cpugpu=0x7f02000d;
        public static final int icon_cpugpu_small=0x7f02000e;
        public static final int icon_mflops=0x7f02000f;
        public static final int icon_mflops_m=0x7f020010;
        public static final int icon_mflops_m_small=0x7f020011;
        public static final int icon_mflops_small=0x7f020012;
        public static final int icon_scaling=0x7f020013;
        public static final int icon_scaling_small=0x7f020014;
        public static final int mush_1=0x7f020015;
        public static final int notification_green=0x7f020016;
        public static final int notification_red=0x7f020017;
        public static final int rocks_1=0x7f020018;
        public static final int terrain=0x7f020019;
        public static final int tree_b=0x7f02001a;
        public static final int tree_l=0x7f02001b;
    }
    public static final class id {
        public static final int ADLayout=0x7f060016;
        public static final int CPU=0x7f060007;
        public static final int Cores=0x7f06000b;
        public static final int Load=0x7f060009;
        public static final int PassesText0=0x7f06000c;
        public static final int PassesText1=0x7f06000e;
        public static final int PassesText2=0x7f060010;
        public static final int PassesText3=0x7f060012;
        public static final int PassesTextRam=0x7f060014;
        public static final int ProgressBar0=0x7f06000d;
        public static final int ProgressBar1=0x7f06000f;
        public static final int ProgressBar2=0x7f060011;
        public static final int ProgressBar3=0x7f060013;
        public static final int ProgressBarRam=0x7f060015;
        public static final int Runtime=0x7f06000a;
        public static final int ScrollView01=0x7f060000;
        public static final int TextView01=0x7f060002;
        public static final int Temperature=0x7f060008;
        public static final int about=0x7f06002d;
        public static final int button1=0x7f06001a;
        public static final int button2=0x7f06001c;
        public static final int button3=0x7f06001e;
        public static final int button4=0x7f060020;
        public static final int button5=0x7f060022;
        public static final int button6=0x7f060024;
        public static final int button7=0x7f060025;
        public static final int full_details=0x7f060005;
        public static final int infobutton1=0x7f06001b;
        public static final int infobutton2=0x7f06001d;
        public static final int infobutton3=0x7f06001f;
        public static final int infobutton4=0x7f060021;
        public static final int infobutton5=0x7f060023;
        public static final int linearLayout1=0x7f060017;
        public static final int low_details=0x7f060004;
        public static final int seekBar1=0x7f060028;
        public static final int seekBar2=0x7f06002a;
        public static final int seekBar3=0x7f06002c;
        public static final int text1=0x7f060003;
        public static final int text2=0x7f060006;
        public static final int textInfo=0x7f060026;
        public static final int textView1=0x7f060018;
        public static final int textView1sub=0x7f060019;
        public static final int textView2=0x7f060027;
        public static final int textView3=0x7f060029;
        public static final int textView4=0x7f06002b;
        public static final int welcome_view=0x7f060001;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int gpu_radio=0x7f030001;
        public static final int main_classic=0x7f030002;
        public static final int main_menu=0x7f030003;
        public static final int main_scaling=0x7f030004;
        public static final int scaling_selection=0x7f030005;
    }
    public static final class menu {
        public static final int menu=0x7f050000;
    }
    public static final class string {
        public static final int about_text=0x7f040016;
        public static final int about_title=0x7f040018;
        public static final int app_name=0x7f040000;
        public static final int app_name_version=0x7f040001;
        public static final int cores_text=0x7f04000d;
        public static final int cpu_passes_text=0x7f040012;
        public static final int cpu_text=0x7f04000b;
        public static final int cpu_text_mhz=0x7f04000c;
        public static final int crash_text=0x7f040017;
        public static final int crash_title=0x7f040019;
        public static final int failed=0x7f040014;
        public static final int fps_text=0x7f040013;
        public static final int gpu_error_text=0x7f040011;
        public static final int gpu_text=0x7f040010;
        public static final int load_text=0x7f04000e;
        public static final int menu_about=0x7f04001c;
        public static final int ok=0x7f040015;
        public static final int passes_text_0=0x7f040005;
        public static final int passes_text_1=0x7f040006;
        public static final int passes_text_2=0x7f040007;
        public static final int passes_text_3=0x7f040008;
        public static final int passes_text_ram=0x7f040009;
        public static final int runtime_text=0x7f04000f;
        public static final int temperature_text=0x7f04000a;
        public static final int title_classic_test=0x7f040002;
        public static final int title_gpu_test=0x7f040004;
        public static final int title_scaling_test=0x7f040003;
        public static final int welcome_text=0x7f04001a;
        public static final int welcome_title=0x7f04001b;
    }
    public static final class styleable {
        public static final int[] com_admob_android_ads_AdView = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004
        };
        public static final int com_admob_android_ads_AdView_backgroundColor = 0;
        public static final int com_admob_android_ads_AdView_primaryTextColor = 1;
        public static final int com_admob_android_ads_AdView_secondaryTextColor = 2;
        public static final int com_admob_android_ads_AdView_keywords = 3;
        public static final int com_admob_android_ads_AdView_refreshInterval = 4;
    };
}
