package com.renronor.droid;

public final class R {
    public static final class array {
        public static final int serverOptions=0x7f050000;
        public static final int sortAOptions=0x7f050002;
        public static final int sortBOptions=0x7f050003;
        public static final int visibilityOptions=0x7f050001;
    }
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int barcode_red_40=0x7f020000;
        public static final int barcode_red_45=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int id_icon_48=0x7f020003;
        public static final int left_delivery=0x7f020004;
        public static final int left_pickup=0x7f020005;
        public static final int left_verified=0x7f020006;
    }
    public static final class id {
        public static final int LinearLayout01=0x7f0a0002;
        public static final int LinearLayout05=0x7f0a0040;
        public static final int ScrollView01=0x7f0a0018;
        public static final int account_edit=0x7f0a0011;
        public static final int action_button=0x7f0a003c;
        public static final int action_settings=0x7f0a0050;
        public static final int back_button=0x7f0a003d;
        public static final int batchPodLayout=0x7f0a000a;
        public static final int batch_button=0x7f0a000b;
        public static final int batch_fl=0x7f0a0008;
        public static final int batch_pod_field=0x7f0a000c;
        public static final int batch_sig=0x7f0a0009;
        public static final int claims_mode_menu=0x7f0a004c;
        public static final int flipperItem=0x7f0a0001;
        public static final int flipperLayout=0x7f0a0000;
        public static final int linearLayout2=0x7f0a0026;
        public static final int linearLayout77=0x7f0a002b;
        public static final int loginLayout=0x7f0a000e;
        public static final int mView=0x7f0a003f;
        public static final int mapLayout=0x7f0a0016;
        public static final int mapView=0x7f0a0017;
        public static final int message=0x7f0a000f;
        public static final int message_bottom=0x7f0a0014;
        public static final int ok_button=0x7f0a0015;
        public static final int palletsField=0x7f0a0035;
        public static final int password_edit=0x7f0a0013;
        public static final int pcsField=0x7f0a0039;
        public static final int picView=0x7f0a002e;
        public static final int pickup_by_barcode_menu=0x7f0a004d;
        public static final int podField=0x7f0a0037;
        public static final int refField=0x7f0a0038;
        public static final int scan_button=0x7f0a0007;
        public static final int search_menu=0x7f0a004b;
        public static final int server_edit=0x7f0a0010;
        public static final int sigLayout1=0x7f0a0019;
        public static final int sigLayout2=0x7f0a003e;
        public static final int sigLayout3=0x7f0a003b;
        public static final int sortACombo=0x7f0a0005;
        public static final int sortBCombo=0x7f0a0006;
        public static final int sortLayout=0x7f0a0003;
        public static final int spacer10=0x7f0a0034;
        public static final int spacer2=0x7f0a002f;
        public static final int spacer5=0x7f0a0036;
        public static final int spacer6=0x7f0a0030;
        public static final int spacer7=0x7f0a0031;
        public static final int spacer8=0x7f0a0032;
        public static final int spacer9=0x7f0a0033;
        public static final int switch_server_menu=0x7f0a004f;
        public static final int tableRow1=0x7f0a001a;
        public static final int tableRow2=0x7f0a001f;
        public static final int tripDetailDue=0x7f0a001e;
        public static final int tripDetailItem=0x7f0a0024;
        public static final int tripDetailItemAddress=0x7f0a0028;
        public static final int tripDetailItemName=0x7f0a0027;
        public static final int tripDetailItemNumber=0x7f0a0025;
        public static final int tripDetailName=0x7f0a0041;
        public static final int tripDetailOtherDue=0x7f0a0023;
        public static final int tripDetailOtherItem=0x7f0a0029;
        public static final int tripDetailOtherItemAddress=0x7f0a002d;
        public static final int tripDetailOtherItemName=0x7f0a002c;
        public static final int tripDetailOtherItemNumber=0x7f0a002a;
        public static final int tripDetailOtherPackage=0x7f0a0021;
        public static final int tripDetailOtherService=0x7f0a0020;
        public static final int tripDetailOtherWeight=0x7f0a0022;
        public static final int tripDetailPackage=0x7f0a001c;
        public static final int tripDetailService=0x7f0a001b;
        public static final int tripDetailWeight=0x7f0a001d;
        public static final int tripList=0x7f0a000d;
        public static final int tripListDue=0x7f0a0046;
        public static final int tripListItem=0x7f0a0047;
        public static final int tripListItemAddress=0x7f0a004a;
        public static final int tripListItemLayout=0x7f0a0042;
        public static final int tripListItemName=0x7f0a0049;
        public static final int tripListItemNumber=0x7f0a0048;
        public static final int tripListPackage=0x7f0a0044;
        public static final int tripListService=0x7f0a0043;
        public static final int tripListWeight=0x7f0a0045;
        public static final int upload_log_menu=0x7f0a004e;
        public static final int username_edit=0x7f0a0012;
        public static final int visibilityCombo=0x7f0a0004;
        public static final int wgtField=0x7f0a003a;
    }
    public static final class layout {
        public static final int activity_search=0x7f030000;
        public static final int flipper=0x7f030001;
        public static final int login=0x7f030002;
        public static final int main=0x7f030003;
        public static final int map_screen=0x7f030004;
        public static final int signature_screen=0x7f030005;
        public static final int trip_detail_screen=0x7f030006;
        public static final int trip_list_item=0x7f030007;
    }
    public static final class menu {
        public static final int menu=0x7f090000;
        public static final int search=0x7f090001;
    }
    public static final class string {
        public static final int action_settings=0x7f070011;
        public static final int app_name=0x7f070001;
        public static final int batch_pod_hint=0x7f07000f;
        public static final int claim_mode_str=0x7f07000c;
        public static final int hello=0x7f070000;
        public static final int hello_world=0x7f070012;
        public static final int pickup_barcode_str=0x7f07000d;
        public static final int scan_barcode_str=0x7f070009;
        public static final int search_hint=0x7f07000b;
        public static final int search_label=0x7f07000a;
        public static final int search_menu_str=0x7f07000e;
        public static final int serverComboPrompt=0x7f070005;
        public static final int sortAComboPrompt=0x7f070003;
        public static final int sortBComboPrompt=0x7f070004;
        public static final int switch_server_str=0x7f070008;
        public static final int title_activity_search=0x7f070010;
        public static final int upload_log_str=0x7f070007;
        public static final int view_stats_str=0x7f070006;
        public static final int visibilityComboPrompt=0x7f070002;
    }
    public static final class style {
        public static final int MooSpinnerItem=0x7f080002;
        public static final int MooTextAppearanceSpinnerItem=0x7f080003;
        public static final int MooTheme=0x7f080001;
        public static final int mySpinnerStyle=0x7f080000;
    }
    public static final class xml {
        public static final int searchable=0x7f040000;
    }
}
