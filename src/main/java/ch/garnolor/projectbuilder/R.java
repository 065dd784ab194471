package ch.garnolor.projectbuilder;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int projectbuilder_logo=0x7f020000;
    }
    public static final class id {
        public static final int ScrollView01=0x7f060000;
        public static final int TextView01=0x7f060001;
        public static final int config_app=0x7f060009;
        public static final int config_appname=0x7f060007;
        public static final int config_cancel=0x7f060003;
        public static final int config_default=0x7f060004;
        public static final int config_extract=0x7f060005;
        public static final int config_packagename=0x7f060008;
        public static final int config_projecthome=0x7f060006;
        public static final int config_save=0x7f060002;
        public static final int config_usebluetooth_checkbox=0x7f06000c;
        public static final int config_useinternet_checkbox=0x7f06000b;
        public static final int config_useturtle_checkbox=0x7f06000a;
        public static final int startdialog=0x7f06000e;
        public static final int statustext=0x7f06000d;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int configure_activity=0x7f030001;
        public static final int main=0x7f030002;
    }
    public static final class raw {
        public static final int androidmanifest_bluetooth=0x7f040000;
        public static final int androidmanifest_internet=0x7f040001;
        public static final int androidmanifest_internetandbluetooth=0x7f040002;
        public static final int androidmanifest_standard=0x7f040003;
        public static final int app_template=0x7f040004;
        public static final int boing_=0x7f040005;
        public static final int click_=0x7f040006;
        public static final int concept=0x7f040007;
        public static final int console=0x7f040008;
        public static final int jdroid_gglogo_standard=0x7f040009;
        public static final int jdroid_gglogo_turtle=0x7f04000a;
        public static final int jdroidlib=0x7f04000b;
        public static final int jturtlelib=0x7f04000c;
        public static final int main=0x7f04000d;
        public static final int nemo=0x7f04000e;
        public static final int ping_=0x7f04000f;
        public static final int strings=0x7f040010;
        public static final int toast_layout=0x7f040011;
        public static final int turtle_default=0x7f040012;
        public static final int turtle_template=0x7f040013;
    }
    public static final class string {
        public static final int about_text=0x7f05003c;
        public static final int about_title=0x7f050002;
        public static final int aplu_info=0x7f050022;
        public static final int aplu_url=0x7f05002e;
        public static final int app_name=0x7f050000;
        public static final int back_info=0x7f050005;
        public static final int cancel_label=0x7f050009;
        public static final int config_app=0x7f050012;
        public static final int config_appname=0x7f050010;
        public static final int config_libsfolder=0x7f050013;
        public static final int config_mediafolder=0x7f050015;
        public static final int config_packagename=0x7f050011;
        public static final int config_projecthome=0x7f05000f;
        public static final int config_sourcefolder=0x7f050016;
        public static final int config_spritesfolder=0x7f050014;
        public static final int configuration_btn_label=0x7f050004;
        public static final int createtemplate=0x7f050021;
        public static final int creation_canceled=0x7f05001c;
        public static final int creation_failed=0x7f05001d;
        public static final int creation_restarted=0x7f05001b;
        public static final int creation_successful=0x7f05001a;
        public static final int default_app=0x7f050032;
        public static final int default_appname=0x7f050030;
        public static final int default_info=0x7f050038;
        public static final int default_label=0x7f05000b;
        public static final int default_packagename=0x7f050031;
        public static final int default_projecthome=0x7f05002f;
        public static final int dispatch_error=0x7f05003a;
        public static final int dispatch_info=0x7f050039;
        public static final int errorbox_title=0x7f050003;
        public static final int extract_failed_label=0x7f05000d;
        public static final int extract_label=0x7f05000c;
        public static final int extract_successful_label=0x7f05000e;
        public static final int file_copy_error=0x7f050025;
        public static final int file_create_error=0x7f050024;
        public static final int file_keep=0x7f050018;
        public static final int file_remove_error=0x7f050023;
        public static final int file_replace=0x7f050019;
        public static final int file_write_error=0x7f050026;
        public static final int instructions_label=0x7f050007;
        public static final int libsfolder=0x7f050033;
        public static final int main_title=0x7f050001;
        public static final int mediafolder=0x7f050035;
        public static final int ok=0x7f050006;
        public static final int overwrite_warning=0x7f05002c;
        public static final int project_root_error1=0x7f050029;
        public static final int project_root_error2=0x7f05002a;
        public static final int resource_error1=0x7f050027;
        public static final int resource_error2=0x7f050028;
        public static final int save_label=0x7f05000a;
        public static final int setup_label=0x7f050008;
        public static final int show_help=0x7f05003b;
        public static final int source_keep_file=0x7f05002d;
        public static final int sourcefolder=0x7f050036;
        public static final int spritesfolder=0x7f050034;
        public static final int tempfolder=0x7f050037;
        public static final int template_create=0x7f050017;
        public static final int to=0x7f05002b;
        public static final int usebluetooth=0x7f05001f;
        public static final int useinternet=0x7f050020;
        public static final int useturtle=0x7f05001e;
    }
}
