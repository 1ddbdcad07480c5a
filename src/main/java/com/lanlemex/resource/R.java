package com.lanlemex.resource;

public final class R {

    public static final class anim {
        /** 弹出框显示和隐藏渐变背景 */
        public static final int actionsheet_bg_in=0x7f05000a;

        public static final int actionsheet_bg_out=0x7f05000b;

        public static final int actionsheet_dialog_in=0x7f05000c;

        public static final int actionsheet_dialog_out=0x7f05000d;

        public static final int actionsheet_in=0x7f05000e;

        public static final int actionsheet_out=0x7f05000f;

        public static final int cover_rotate_anim=0x7f050014;

        public static final int popup_anim_in=0x7f050019;

        public static final int popup_anim_out=0x7f05001a;

        public static final int slide_left_in=0x7f05001b;

        public static final int slide_left_out=0x7f05001c;

        public static final int slide_right_in=0x7f05001d;

        public static final int slide_right_out=0x7f05001e;
    }

    public static final class color {
        public static final int actionbar_blue=0x7f0d0006;

        public static final int actionsheet_black=0x7f0d0007;

        public static final int actionsheet_blue=0x7f0d0008;

        public static final int actionsheet_gray=0x7f0d0009;

        public static final int ad_close_bg=0x7f0d000a;

        public static final int ad_tag_ba=0x7f0d0017;

        public static final int adress_grey=0x7f0d0019;

        public static final int agreement_gray=0x7f0d001a;

        public static final int announcement_green=0x7f0d001b;

        public static final int audio_book_grey=0x7f0d001c;

        public static final int audio_top_crosstalk_color=0x7f0d001d;

        public static final int audio_top_joke_color=0x7f0d001e;

        public static final int audio_top_novel_color=0x7f0d001f;

        public static final int audio_top_storytelling_color=0x7f0d0020;

        public static final int audio_white_50=0x7f0d0021;

        public static final int bg_actionbar=0x7f0d0026;

        public static final int bg_actionbar_60=0x7f0d0027;

        public static final int bg_body=0x7f0d0028;

        public static final int bg_dialog=0x7f0d0029;

        public static final int bg_list=0x7f0d002b;

        public static final int bg_list_item_focus=0x7f0d002c;

        public static final int bg_list_item_normal=0x7f0d002d;

        public static final int bg_menu_item_focus=0x7f0d002e;

        public static final int bg_menu_item_normal=0x7f0d002f;

        public static final int black=0x7f0d0030;

        public static final int black_01=0x7f0d0031;

        public static final int black_02=0x7f0d0032;

        public static final int black_50=0x7f0d0033;

        public static final int blue_text=0x7f0d0034;

        public static final int book_search_click=0x7f0d003f;

        public static final int book_search_hit=0x7f0d0040;

        public static final int btn_dialog_focus=0x7f0d0048;

        public static final int calendar_line_color=0x7f0d004b;

        public static final int calendar_text_color=0x7f0d004c;

        public static final int calendar_text_color_01=0x7f0d004d;

        public static final int category_black=0x7f0d004e;

        public static final int category_read=0x7f0d004f;

        public static final int clause_blue=0x7f0d0050;

        public static final int coin_green=0x7f0d0051;

        public static final int color_transparent=0x7f0d0052;

        public static final int color_transparent_30=0x7f0d0053;

        public static final int color_transparent_50=0x7f0d0054;

        public static final int color_transparent_60=0x7f0d0055;

        public static final int color_white_60=0x7f0d0056;

        public static final int color_white_80=0x7f0d0057;

        public static final int color_white_90=0x7f0d0058;

        public static final int comment_blue=0x7f0d0059;

        public static final int comment_bottom_color=0x7f0d005a;

        public static final int comment_bottom_text_color=0x7f0d005b;

        public static final int comment_grey=0x7f0d005c;

        public static final int community_top=0x7f0d005d;

        public static final int completed_orange=0x7f0d005e;

        public static final int concern_grey=0x7f0d005f;

        public static final int context_grey=0x7f0d0060;

        public static final int divider_list=0x7f0d006f;

        public static final int fix_blue=0x7f0d0072;

        public static final int fix_blue_low=0x7f0d0073;

        public static final int fix_gray=0x7f0d0074;

        public static final int fix_green=0x7f0d0075;

        public static final int fix_orange=0x7f0d0076;

        public static final int game_gray=0x7f0d0079;

        public static final int gray=0x7f0d007a;

        public static final int gray_01=0x7f0d007b;

        public static final int gray_02=0x7f0d007c;

        public static final int gray_text=0x7f0d007d;

        public static final int holo_line_checked=0x7f0d0082;

        public static final int holo_line_divider=0x7f0d0083;

        public static final int holo_line_unchecked=0x7f0d0084;

        public static final int interest_orange=0x7f0d0085;

        public static final int line_color=0x7f0d0087;

        public static final int list_blue=0x7f0d0088;

        public static final int list_gray=0x7f0d0089;

        public static final int list_green=0x7f0d008a;

        public static final int mask=0x7f0d008b;

        public static final int money_orange=0x7f0d0098;

        public static final int my_alertdialog_line=0x7f0d0099;

        public static final int my_orange=0x7f0d009a;

        public static final int nick_name=0x7f0d009b;

        public static final int nick_name_blue=0x7f0d009c;

        public static final int nine_transparent_white=0x7f0d009f;

        public static final int out_line=0x7f0d00a0;

        public static final int pay_failure_red=0x7f0d00a1;

        public static final int pay_success_blue=0x7f0d00a2;

        public static final int progressbar_grey=0x7f0d00ac;

        public static final int radio_group_bg=0x7f0d00b1;

        public static final int read_blue=0x7f0d00b2;

        public static final int read_orange=0x7f0d00b3;

        public static final int  red_01=0x7f0d00b4;

        public static final int share_green=0x7f0d00bf;

        public static final int signin_orange=0x7f0d00c1;

        public static final int signin_orange_60=0x7f0d00c2;

        public static final int signin_red=0x7f0d00c3;

        public static final int signin_text=0x7f0d00c4;

        public static final int six_transparent_black=0x7f0d00c5;

        public static final int spit_line=0x7f0d00c6;

        public static final int system_information_blue=0x7f0d00cb;

        public static final int tab_bg=0x7f0d00cc;

        public static final int tab_focus=0x7f0d00ce;

        public static final int tab_indicator_text=0x7f0d0105;

        public static final int tab_normal=0x7f0d00cf;

        public static final int tab_text_black=0x7f0d00d0;

        public static final int text_black=0x7f0d00d1;

        public static final int text_gray=0x7f0d00d2;

        public static final int text_link=0x7f0d00d3;

        public static final int text_white=0x7f0d00d4;

        public static final int time_text_black=0x7f0d00d5;

        public static final int transparent=0x7f0d00d6;

        public static final int txt_explain=0x7f0d00da;

        public static final int user_blue=0x7f0d00eb;

        public static final int user_blue_select=0x7f0d00ec;

        public static final int user_orange=0x7f0d00ed;

        public static final int user_orange_select=0x7f0d00ee;

        public static final int video_grey=0x7f0d00ef;

        public static final int white=0x7f0d00f6;

        public static final int words_orange=0x7f0d00f7;
    }

    public static final class dimen {
        public static final int actionbar_height=0x7f080048;

        /** 弹出框的圆角大小 */
        public static final int corner_dialog=0x7f080049;

        public static final int nav_height=0x7f080065;

        public static final int one_pixel=0x7f080069;

        public static final int tab_group_height=0x7f08006d;
    }

    public static final class drawable {

        public static final int actionsheet_bottom_bg=0x7f02003e;

        public static final int actionsheet_cancel_rounded=0x7f02003f;

        public static final int actionsheet_middle_bg=0x7f020040;

        public static final int actionsheet_top_bg=0x7f020041;

        public static final int ad_tag=0x7f020055;

        public static final int alert_bg=0x7f020057;

        public static final int alert_btn_left_pressed=0x7f020058;

        public static final int alert_btn_right_pressed=0x7f020059;

        public static final int alert_btn_single_pressed=0x7f02005a;

        public static final int alertdialog_left_selector=0x7f02005c;

        public static final int alertdialog_right_selector=0x7f02005d;

        public static final int alertdialog_single_selector=0x7f02005e;

        public static final int already_concern_bg=0x7f02005f;

        public static final int ap__progress_indeterminate=0x7f020060;

        public static final int ap__selector_bg_dialog=0x7f020061;

        public static final int ap__selector_btn_dialog=0x7f020062;

        public static final int ap__selector_btn_dialog_left=0x7f020063;

        public static final int ap__selector_btn_dialog_middle=0x7f020064;

        public static final int ap__selector_btn_dialog_right=0x7f020065;

        public static final int ap__selector_btn_trans_30=0x7f020066;

        public static final int ap__selector_btn_trans_60=0x7f020067;

        public static final int ap__selector_list_item=0x7f020068;

        public static final int ap__selector_menu_item=0x7f020069;

        public static final int blue_oval_bg=0x7f02008f;

        public static final int blue_round_bg=0x7f020090;

        public static final int blue_system_information_round_bg=0x7f020091;

        public static final int book_end_bg=0x7f020095;

        public static final int book_seach_top_bg=0x7f02009e;

        public static final int book_shelf_search_top_bg=0x7f0200a1;

        public static final int box=0x7f0200a8;

        public static final int button_orange_oval_bg=0x7f0200ad;

        public static final int button_oval_bg=0x7f0200ae;

        public static final int code_oval_bg=0x7f0200af;

        public static final int divider_drawable=0x7f0200b7;

        public static final int green_announcement_round_bg=0x7f0200c1;

        public static final int green_round_bg=0x7f0200c2;

        public static final int icon_gcoding=0x7f0200fa;

        public static final int list_stroke_bg=0x7f020149;

        public static final int my_edit_text_bg=0x7f020152;

        public static final int orange_round_bg=0x7f020159;

        public static final int payment_method_selector=0x7f02015a;

        public static final int red_dotted_line=0x7f020176;

        public static final int red_oval_bg=0x7f020178;

        public static final int red_round_bg=0x7f02017a;

        public static final int replies_bg=0x7f02017b;

        public static final int replies_count_bg=0x7f02017c;

        public static final int search_tag_bg=0x7f020180;

        public static final int shape_nav_indicator=0x7f0201a4;

        public static final int signin_button_bg=0x7f0201a9;

        public static final int signin_dialog_bg=0x7f0201aa;

        public static final int signin_dialog_bottom_bg=0x7f0201ab;

        public static final int signin_dialog_top_bg=0x7f0201ac;

        public static final int tab_book_store_red_round=0x7f0201b5;

        public static final int top_mark_bg=0x7f0201bc;

        public static final int trans_bg=0x7f0201bd;

        public static final int triangle_drawable=0x7f0201be;

        public static final int wheel_val_bg=0x7f0201d0;

        public static final int white_ground_bg=0x7f0201d2;

        public static final int white_oval_bg=0x7f0201d3;
    }

    public static final class id {

        public static final int action_home=0x7f0e01ef;

        public static final int action_title=0x7f0e01b4;

        public static final int action_up=0x7f0e008c;

        public static final int base_layout=0x7f0e01ed;

        public static final int btn_cancel=0x7f0e0227;

        public static final int btn_left=0x7f0e01ec;

        public static final int btn_middle=0x7f0e01eb;

        public static final int btn_neg=0x7f0e03c5;

        public static final int btn_pos=0x7f0e03c7;

        public static final int btn_right=0x7f0e01e9;

        public static final int btn_sure=0x7f0e0229;

        public static final int buttons=0x7f0e03c4;

        public static final int close_btn=0x7f0e00a9;

        public static final int content=0x7f0e01e7;

        public static final int content_empty=0x7f0e00aa;

        public static final int content_loading=0x7f0e01f1;

        public static final int data_title=0x7f0e0228;

        public static final int day=0x7f0e022c;

        public static final int divider_btn=0x7f0e01ea;

        public static final int empty_image=0x7f0e01f2;

        public static final int empty_text=0x7f0e01f3;

        public static final int et_msg=0x7f0e03c2;

        public static final int et_msg_chart=0x7f0e03c3;

        public static final int hour=0x7f0e02f1;

        public static final int icon=0x7f0e0049;

        public static final int img_line=0x7f0e03c6;

        public static final int indicator=0x7f0e01e6;

        public static final int lLayout_bg=0x7f0e03bf;

        public static final int layout_actions=0x7f0e01f0;

        public static final int layout_title=0x7f0e0163;

        public static final int layout_up=0x7f0e01ee;

        public static final int list_layout=0x7f0e0105;

        public static final int list_view=0x7f0e0089;

        public static final int loading_progress_bar=0x7f0e01f4;

        public static final int loading_text=0x7f0e01f5;

        public static final int minute=0x7f0e02f2;

        public static final int months=0x7f0e022b;

        public static final int name=0x7f0e01e4;

        public static final int progress_bar=0x7f0e00ae;

        public static final int ptr_arrow=0x7f0e01fc;

        public static final int ptr_footer_indicator=0x7f0e01f9;

        public static final int ptr_footer_progress_bar=0x7f0e01f8;

        public static final int ptr_indicator=0x7f0e01fb;

        public static final int ptr_progress_bar=0x7f0e01fa;

        public static final int shape_id=0x7f0e0436;

        public static final int tab_title=0x7f0e0418;

        public static final int tab_title_sum=0x7f0e0419;

        public static final int tab_title_tips=0x7f0e041a;

        public static final int text=0x7f0e01f7;

        public static final int text_msg=0x7f0e01e8;

        public static final int text_title=0x7f0e01aa;

        public static final int triangle_view=0x7f0e01f6;

        public static final int tv_dialog_title=0x7f0e0417;

        public static final int txt_msg=0x7f0e03c1;

        public static final int txt_title=0x7f0e03c0;

        public static final int year=0x7f0e022a;
    }

    public static final class layout {
        public static final int ap_dialog_action=0x7f040069;

        public static final int ap_dialog_progress=0x7f04006a;

        public static final int ap_dialog_prompt=0x7f04006b;

        public static final int ap_include_actionbar=0x7f04006c;

        public static final int ap_include_content=0x7f04006d;

        public static final int ap_include_content_empty=0x7f04006e;

        public static final int ap_include_content_loading=0x7f04006f;

        public static final int ap_item_action_menu=0x7f040070;

        public static final int ap_item_dialog_action=0x7f040071;

        public static final int ap_item_divider_horizontal=0x7f040072;

        public static final int ap_item_divider_vertical=0x7f040073;

        public static final int ap_item_list_menu=0x7f040074;

        public static final int ap_menu_actionbar=0x7f040075;

        public static final int ap_ptr_list_footer=0x7f040076;

        public static final int ap_ptr_list_header=0x7f040077;

        public static final int audio_book_catalog_list_dialog_layout=0x7f04007a;

        public static final int date_wheel_view=0x7f04008e;

        public static final int fulldate_wheel_view=0x7f0400bb;

        public static final int my_view_alertdialog=0x7f0400ff;

        public static final int new_ap_dialog_action=0x7f040101;

        public static final int new_ap_item_dialog_action=0x7f040102;

        public static final int signin_dialog_layout=0x7f04011b;

        public static final int time_wheel_view=0x7f040122;

        public static final int title_flow_indicator=0x7f040123;

        public static final int title_flow_indicator_v2=0x7f040124;
    }

    public static final class mipmap {

        public static final int alipay_icon=0x7f030007;

        public static final int ap_actionbar_back=0x7f030009;

        public static final int ap_actionbar_more=0x7f03000a;

        public static final int ap_ptr_list_arrow=0x7f03000b;

        public static final int ap_spinner_black_76=0x7f03000c;

        public static final int app_actionbar_back=0x7f03000d;

        public static final int app_actionbar_more=0x7f03000e;

        public static final int book_shelf_top_search_icon=0x7f030032;

        public static final int book_shelf_white_line=0x7f030033;

        public static final int delete_input_icon=0x7f030047;

        public static final int icon_close_grey=0x7f03006a;

        public static final int icon_close_white=0x7f03006b;

        public static final int payment_selected=0x7f030094;

        public static final int payment_unselected=0x7f030096;

        public static final int sigini_top_img=0x7f0300a9;

        public static final int weixin_icon=0x7f0300dc;
    }

    public static final class string {
        public static final int add_book_local_import=0x7f070013;

        public static final int add_book_search=0x7f070014;

        public static final int add_book_to_bookstore=0x7f070016;

        public static final int cancel=0x7f070035;

        public static final int confirm=0x7f07003b;

        public static final int content_empty=0x7f07003c;

        public static final int content_loading=0x7f07003d;

        public static final int date_day=0x7f070041;

        public static final int date_hour=0x7f070042;

        public static final int date_minute=0x7f070043;

        public static final int date_month=0x7f070044;

        public static final int date_year=0x7f070045;

        public static final int datefulldialog_endtime=0x7f070046;

        public static final int datefulldialog_info_endtime=0x7f070047;

        public static final int datefulldialog_info_starttime=0x7f070048;

        public static final int datefulldialog_starttime=0x7f070049;

        public static final int default_content_empty=0x7f07004b;

        public static final int hint_exit=0x7f070060;

        public static final int image_content=0x7f070062;

        public static final int ok=0x7f07007b;

        public static final int personal_cancle=0x7f070080;

        public static final int processing=0x7f07008d;

        public static final int ptr_loading_more=0x7f07008f;

        public static final int ptr_pull_to_refresh=0x7f070090;

        public static final int ptr_refreshing=0x7f070091;

        public static final int ptr_release_to_refresh=0x7f070092;

        public static final int register_name_digits=0x7f07009c;

        public static final int reload=0x7f07009d;

        public static final int select_not_great_current=0x7f0700a0;

        public static final int select_not_less_current=0x7f0700a1;

        public static final int signin_text_01=0x7f0700a3;

        public static final int signin_text_02=0x7f0700a4;

        public static final int signin_text_03=0x7f0700a5;
    }

    public static final class style {
        public static final int ActionSheetDialogAnimation=0x7f09007c;

        public static final int ActionSheetDialogStyle=0x7f09007d;

        public static final int ActivityAnimation=0x7f09007e;

        public static final int AlertDialogStyle=0x7f090081;

        public static final int AppBaseTheme=0x7f090084;

        public static final int AppTheme=0x7f090085;

        public static final int AppThemeAnimation=0x7f090088;

        public static final int AppThemeFullScreen=0x7f090089;

        public static final int AppThemeNoTitle=0x7f09008a;

        /** Activity默认View动画，欢迎界面动画 */
        public static final int Appwelcome=0x7f09008b;

        public static final int MyDialog=0x7f0900bb;

        public static final int MyWidget=0x7f0900bd;

        public static final int MyWidget_TabText=0x7f0900be;

        public static final int Transparent=0x7f09010a;

        public static final int dialog=0x7f090158;

        public static final int grid_view=0x7f090159;

        public static final int list_view=0x7f09015a;

        public static final int popuStyle=0x7f09015c;

        public static final int prent_widget_ffv=0x7f09015d;

        public static final int prent_widget_fw=0x7f09015e;

        public static final int prent_widget_fwv=0x7f09015f;

        public static final int progress_bar=0x7f090160;

        public static final int submit_button_style=0x7f090162;
    }
}
