package com.calbetro.zagolive;

/**
 * Resource-ID holder class: declares the dimen and drawable resource constants.
 */
public final class R {
  public static final class dimen {
    public static int _minus81sdp=0x7f070318;

    public static int _minus82sdp=0x7f070319;

    public static int _minus83sdp=0x7f07031a;

    public static int _minus84sdp=0x7f07031b;

    public static int _minus85sdp=0x7f07031c;

    public static int _minus86sdp=0x7f07031d;

    public static int _minus87sdp=0x7f07031e;

    public static int _minus88sdp=0x7f07031f;

    public static int _minus89sdp=0x7f070320;

    public static int _minus8sdp=0x7f070321;

    public static int _minus90sdp=0x7f070322;

    public static int _minus91sdp=0x7f070323;

    public static int _minus92sdp=0x7f070324;

    public static int _minus93sdp=0x7f070325;

    public static int _minus94sdp=0x7f070326;

    public static int _minus95sdp=0x7f070327;

    public static int _minus96sdp=0x7f070328;

    public static int _minus97sdp=0x7f070329;

    public static int _minus98sdp=0x7f07032a;

    public static int _minus99sdp=0x7f07032b;

    public static int _minus9sdp=0x7f07032c;

    public static int app_header_icon=0x7f07037e;

    public static int app_header_icon_padding=0x7f07037f;

    public static int app_header_padding_horizontal=0x7f070380;

    public static int app_header_padding_vertical=0x7f070381;

    public static int app_header_title_gap=0x7f070382;

    public static int deselected_ob_tab_width=0x7f0703a4;

    public static int header_1_t_size=0x7f0703db;

    public static int header_2_t_size=0x7f0703dc;

    public static int header_3_t_size=0x7f0703dd;

    public static int normal_t_size=0x7f070796;

    public static int ob_tab_height=0x7f0707a6;

    public static int premium_most_popular_area_mar_left=0x7f0707a7;

    public static int premium_popular_area_mar_left=0x7f0707a8;

    public static int profile_badge_size=0x7f0707a9;

    public static int profile_icon_size=0x7f0707aa;

    public static int room_chat_gift_t_size=0x7f0707ab;

    public static int room_chat_sub_t_size=0x7f0707ac;

    public static int room_chat_t_size=0x7f0707ad;

    public static int selected_ob_tab_width=0x7f0707ae;

    public static int settings_row_arrow=0x7f0707af;

    public static int settings_row_gap=0x7f0707b0;

    public static int settings_row_icon=0x7f0707b1;

    public static int settings_row_padding=0x7f0707b2;

    public static int shop_most_popular_area_mar_left=0x7f0707b3;

    public static int shop_popular_area_mar_left=0x7f0707b4;

    public static int sign_in_margin_top=0x7f0707b5;

    public static int sign_up_margin_top=0x7f0707b6;

    public static int small_t_size=0x7f0707b7;

    public static int smallest_t_size=0x7f0707b8;

    public static int text_view_medium_t_size=0x7f0707bd;

    private dimen() {}
  }

  public static final class drawable {
    public static int about_room_lock_bg=0x7f080278;

    public static int active_audience_circle_bg=0x7f080279;

    public static int activity_main_bg=0x7f08027a;

    public static int add_friend_from_public_profile=0x7f08027b;

    public static int add_friend_icon=0x7f08027c;

    public static int add_friend_send_req_from_public_profile=0x7f08027d;

    public static int add_post_icon=0x7f08027e;

    public static int add_tags_text_bg=0x7f08027f;

    public static int admins_people_icon=0x7f080280;

    public static int admins_red_minus_icon=0x7f080281;

    public static int agency_center_semple_icon_1=0x7f080285;

    public static int agency_center_semple_icon_10=0x7f080286;

    public static int agency_center_semple_icon_11=0x7f080287;

    public static int agency_center_semple_icon_12=0x7f080288;

    public static int agency_center_semple_icon_2=0x7f080289;

    public static int agency_center_semple_icon_3=0x7f08028a;

    public static int agency_center_semple_icon_4=0x7f08028b;

    public static int agency_center_semple_icon_5=0x7f08028c;

    public static int agency_center_semple_icon_6=0x7f08028d;

    public static int agency_center_semple_icon_7=0x7f08028e;

    public static int agency_center_semple_icon_8=0x7f08028f;

    public static int agency_center_semple_icon_9=0x7f080290;

    public static int agency_deco_circle=0x7f080291;

    public static int agency_frame=0x7f080292;

    public static int agency_gradient_1=0x7f080293;

    public static int agency_gradient_2=0x7f080294;

    public static int agency_gradient_3=0x7f080295;

    public static int agency_gradient_4=0x7f080296;

    public static int agency_gradient_5=0x7f080297;

    public static int agency_host_big_card=0x7f080298;

    public static int agency_image=0x7f080299;

    public static int agency_logo_bg=0x7f08029a;

    public static int agency_top_badge_bg=0x7f08029b;

    public static int agent_user_dialog_bg=0x7f08029c;

    public static int all_image=0x7f08029d;

    public static int all_semple_image_2=0x7f08029e;

    public static int all_semple_image_3=0x7f08029f;

    public static int all_semple_image_4=0x7f0802a0;

    public static int all_semple_image_5=0x7f0802a1;

    public static int all_semple_image_6=0x7f0802a2;

    public static int anim_music_playing_bars=0x7f0802a3;

    public static int animated_button=0x7f0802a4;

    public static int app_logo=0x7f0802a5;

    public static int arrow_card_history_image=0x7f0802a6;

    public static int arrow_right_2=0x7f0802a7;

    public static int as_viewer_bottom_call_end_icon=0x7f0802a8;

    public static int as_viewer_bottom_call_icon=0x7f0802a9;

    public static int as_viewer_bottom_card_1=0x7f0802aa;

    public static int as_viewer_bottom_card_2=0x7f0802ab;

    public static int as_viewer_bottom_card_3=0x7f0802ac;

    public static int as_viewer_bottom_card_4=0x7f0802ad;

    public static int as_viewer_bottom_gift_icon=0x7f0802ae;

    public static int as_viewer_bottom_love_icon=0x7f0802af;

    public static int as_viewer_bottom_message_box=0x7f0802b0;

    public static int as_viewer_bottom_tools_icon=0x7f0802b1;

    public static int as_viewer_follow_icon=0x7f0802b2;

    public static int as_viewer_frame_image_1=0x7f0802b3;

    public static int as_viewer_frame_image_2=0x7f0802b4;

    public static int as_viewer_frame_image_3=0x7f0802b5;

    public static int as_viewer_frame_image_4=0x7f0802b6;

    public static int as_viewer_frame_image_5=0x7f0802b7;

    public static int as_viewer_say_hi_icon=0x7f0802b8;

    public static int as_viewer_top_diamond_card=0x7f0802b9;

    public static int as_viewer_top_eye_icon_bg=0x7f0802ba;

    public static int as_viewer_top_round_card=0x7f0802bb;

    public static int audience_all_tab_bg=0x7f0802bc;

    public static int audience_atdaret_icon=0x7f0802bd;

    public static int audience_fun_club_button_bg=0x7f0802be;

    public static int audience_fun_club_tab_bg=0x7f0802bf;

    public static int audience_guardian_button_bg=0x7f0802c0;

    public static int audience_guardian_tab_bg=0x7f0802c1;

    public static int audience_peofile_bottom_chat_icon=0x7f0802c2;

    public static int audience_peofile_bottom_video_cal_icon=0x7f0802c3;

    public static int audience_peofile_bottom_video_call_button=0x7f0802c4;

    public static int audience_profile_bottom_bg=0x7f0802c5;

    public static int audience_profile_diamond_card=0x7f0802c6;

    public static int audience_profile_feame_1=0x7f0802c7;

    public static int audience_profile_feame_2=0x7f0802c8;

    public static int audience_profile_feame_3=0x7f0802c9;

    public static int audience_profile_feame_4=0x7f0802ca;

    public static int audience_profile_feame_5=0x7f0802cb;

    public static int audience_profile_header_semple_image=0x7f0802cc;

    public static int audience_vip_button_bg=0x7f0802cd;

    public static int audience_vip_tab_bg=0x7f0802ce;

    public static int audio_image=0x7f0802cf;

    public static int audio_live_card=0x7f0802d0;

    public static int audio_live_icon=0x7f0802d1;

    public static int audio_live_image=0x7f0802d2;

    public static int audio_party_button=0x7f0802d3;

    public static int audio_room_audio_icon=0x7f0802d4;

    public static int audio_room_line=0x7f0802d5;

    public static int audio_top_card=0x7f0802d6;

    public static int auto_play_coin_icon=0x7f0802d7;

    public static int available_for_today_border=0x7f0802d8;

    public static int avilable_for_today_border=0x7f0802db;

    public static int badge_circle_mask=0x7f0802dc;

    public static int badge_circle_ring=0x7f0802dd;

    public static int badge_circle_ring_thin=0x7f0802de;

    public static int badge_dialog_bg=0x7f0802df;

    public static int badge_single_choice_bg=0x7f0802e0;

    public static int bank_account_image=0x7f0802e1;

    public static int banner_first_recharge=0x7f0802e2;

    public static int baseline_edit_24=0x7f0802e3;

    public static int basic_tolls_effect_icon=0x7f0802e4;

    public static int basic_tolls_gift_collection_icon=0x7f0802e5;

    public static int basic_tolls_gift_icon=0x7f0802e6;

    public static int basic_tolls_lucky_box_icon=0x7f0802e7;

    public static int basic_tolls_messag_icon_icon=0x7f0802e8;

    public static int basic_tolls_minimize_icon=0x7f0802e9;

    public static int basic_tolls_report_icon=0x7f0802ea;

    public static int basic_tolls_reward_icon=0x7f0802eb;

    public static int basic_tolls_share_icon=0x7f0802ec;

    public static int basic_tolls_store_icon=0x7f0802ed;

    public static int basic_tolls_vip_2_icon=0x7f0802ee;

    public static int basic_tolls_vip_icon=0x7f0802ef;

    public static int bd_flag=0x7f0802f0;

    public static int beauty_brush_icon_party=0x7f0802f1;

    public static int beauty_icon_tools=0x7f0802f2;

    public static int bg_all_button=0x7f0802f3;

    public static int bg_bottom_sheet=0x7f0802f4;

    public static int bg_brand_rounded=0x7f0802f5;

    public static int bg_btn_cancel_gray=0x7f0802f6;

    public static int bg_btn_confirm_orange=0x7f0802f7;

    public static int bg_circle_eeeeee=0x7f0802f8;

    public static int bg_circle_orange=0x7f0802f9;

    public static int bg_follow_card=0x7f0802fa;

    public static int bg_gift_count_blue=0x7f0802fb;

    public static int bg_gift_count_red=0x7f0802fc;

    public static int bg_gift_lottie_circle=0x7f0802fd;

    public static int bg_gift_target_tab_selected=0x7f0802fe;

    public static int bg_gift_target_tab_unselected=0x7f0802ff;

    public static int bg_glass_card_party=0x7f080300;

    public static int bg_green_gradient=0x7f080301;

    public static int bg_host_badge=0x7f080302;

    public static int bg_multiplier_selector=0x7f080303;

    public static int bg_orange_button=0x7f080304;

    public static int bg_people_audio_pill=0x7f080305;

    public static int bg_people_btn_outline=0x7f080306;

    public static int bg_people_btn_outline_dim=0x7f080307;

    public static int bg_people_dialog=0x7f080308;

    public static int bg_people_pill_gray=0x7f080309;

    public static int bg_people_pill_pink=0x7f08030a;

    public static int bg_people_search=0x7f08030b;

    public static int bg_selected_tab=0x7f08030c;

    public static int bg_table_container=0x7f08030d;

    public static int bg_table_header=0x7f08030e;

    public static int bg_voice_chat_item=0x7f08030f;

    public static int blind_mailbox_image=0x7f080310;

    public static int block_list_dialog_cancel_button=0x7f080311;

    public static int block_list_image=0x7f080312;

    public static int block_list_unblock_button=0x7f080313;

    public static int blue_verify_image=0x7f080314;

    public static int blur_image=0x7f080315;

    public static int bondhu_race_game_image=0x7f080316;

    public static int bottom_sheet_bg=0x7f080317;

    public static int bottom_sheet_black_bg=0x7f080318;

    public static int bottom_sheet_folow_card=0x7f080319;

    public static int bottom_sheet_love_image=0x7f08031a;

    public static int bottom_sheet_message_card=0x7f08031b;

    public static int bottom_sheet_rounded_bg=0x7f08031c;

    public static int bottom_sheet_setting_icon=0x7f08031d;

    public static int bottom_sheet_white_bg=0x7f08031e;

    public static int bottom_sht_online_user_bg=0x7f08031f;

    public static int brand_action_button_bg=0x7f080320;

    public static int bright_light_card=0x7f080321;

    public static int broken_image_24dp=0x7f080322;

    public static int broken_image_24dp_2=0x7f080323;

    public static int btn_color_calender_icon=0x7f080328;

    public static int btn_pk_confirm_gradient=0x7f080329;

    public static int btn_pk_take_mic_gradient=0x7f08032a;

    public static int btn_pk_wait_cancel_gradient=0x7f08032b;

    public static int calander_icon=0x7f080330;

    public static int call_accept_bg=0x7f080331;

    public static int call_button=0x7f080332;

    public static int call_control_bg=0x7f080333;

    public static int call_control_on_bg=0x7f080334;

    public static int call_end_bg=0x7f080335;

    public static int call_image=0x7f080336;

    public static int camera_image=0x7f080337;

    public static int camera_switch=0x7f080338;

    public static int cancel_border=0x7f080339;

    public static int cancel_button=0x7f08033a;

    public static int cancel_card=0x7f08033b;

    public static int cancel_text_bg=0x7f08033c;

    public static int chat_about_card=0x7f08033d;

    public static int chat_border=0x7f08033e;

    public static int chat_box_bg=0x7f08033f;

    public static int chat_bubble_bg=0x7f080340;

    public static int chat_copy_link_image=0x7f080341;

    public static int chat_day_bg=0x7f080342;

    public static int chat_diamond_seller_details_bg=0x7f080343;

    public static int chat_emoji_icon=0x7f080344;

    public static int chat_follow_card=0x7f080345;

    public static int chat_gift_card=0x7f080346;

    public static int chat_gift_icon=0x7f080347;

    public static int chat_gift_image=0x7f080348;

    public static int chat_icon_party=0x7f080349;

    public static int chat_image=0x7f08034a;

    public static int chat_image_2=0x7f08034b;

    public static int chat_incoming_bubble=0x7f08034c;

    public static int chat_media_bg=0x7f08034d;

    public static int chat_official_announcement_icon=0x7f08034e;

    public static int chat_outgoing_bubble=0x7f08034f;

    public static int chat_photo_icon=0x7f080350;

    public static int chat_riply_card=0x7f080351;

    public static int chat_semple_image_1=0x7f080352;

    public static int chat_semple_image_2=0x7f080353;

    public static int chat_settings_card=0x7f080354;

    public static int chat_telegram_image=0x7f080355;

    public static int chat_thank_you_card=0x7f080356;

    public static int chat_video_call_icon=0x7f080357;

    public static int chip_type_bg=0x7f080358;

    public static int circle_flag_icon=0x7f080359;

    public static int circle_massage_icon=0x7f08035a;

    public static int circle_mention_icon=0x7f08035b;

    public static int circle_people_icon=0x7f08035c;

    public static int circle_three_doth_icon=0x7f08035d;

    public static int clock_icon=0x7f08035e;

    public static int clock_icon_circle=0x7f08035f;

    public static int clock_image=0x7f080360;

    public static int close_icon=0x7f080361;

    public static int close_icon_circle=0x7f080362;

    public static int coin_image=0x7f080363;

    public static int collection_description_bottom_sheet_bg=0x7f080364;

    public static int comment_image=0x7f08037d;

    public static int confirm_button=0x7f080391;

    public static int confirm_button_pill=0x7f080392;

    public static int continue_with_facebook_image=0x7f080393;

    public static int continue_with_google_image=0x7f080394;

    public static int continue_with_phone_image=0x7f080395;

    public static int continue_with_tiktok=0x7f080396;

    public static int contribution_bottom_sheet_bg=0x7f080397;

    public static int contribution_text_bg=0x7f080398;

    public static int copy_card=0x7f080399;

    public static int copy_icon=0x7f08039a;

    public static int copy_image=0x7f08039b;

    public static int cross_icon=0x7f08039c;

    public static int crown_image=0x7f08039d;

    public static int crown_image_1=0x7f08039e;

    public static int crown_image_2=0x7f08039f;

    public static int crown_image_3=0x7f0803a0;

    public static int crown_package_card=0x7f0803a1;

    public static int culture_card=0x7f0803a2;

    public static int custom_global_bg=0x7f0803a3;

    public static int custom_music_seekbar_progress=0x7f0803a4;

    public static int custom_music_seekbar_thumb=0x7f0803a5;

    public static int customize_service_icon=0x7f0803a6;

    public static int daily_bacground=0x7f0803a7;

    public static int daily_card=0x7f0803a8;

    public static int daily_diamond_card=0x7f0803a9;

    public static int daily_go_button=0x7f0803aa;

    public static int daily_line_image=0x7f0803ab;

    public static int daily_live_duration_image=0x7f0803ac;

    public static int daily_message_icon=0x7f0803ad;

    public static int daily_red_card_icon=0x7f0803ae;

    public static int daily_vip_logo=0x7f0803af;

    public static int decor_use_card_border=0x7f0803b0;

    public static int deposit_diamonds_image=0x7f0803b1;

    public static int dialog_btn_cancel_bg=0x7f0803b7;

    public static int dialog_btn_confirm_bg=0x7f0803b8;

    public static int dialog_cancel_bg=0x7f0803b9;

    public static int dialog_cancel_bg_pk=0x7f0803ba;

    public static int dialog_confirm_bg=0x7f0803bb;

    public static int dialog_custom_btn_cancel_bg=0x7f0803bc;

    public static int dialog_popup_bg=0x7f0803bd;

    public static int dialog_popup_cross_icon=0x7f0803be;

    public static int dialog_red_confirm_button=0x7f0803bf;

    public static int dialog_rounded_bg=0x7f0803c0;

    public static int dialog_take_the_make_image=0x7f0803c1;

    public static int diamond_coloring=0x7f0803c2;

    public static int diamond_icon=0x7f0803c3;

    public static int diamond_icon_white=0x7f0803c4;

    public static int diamond_image=0x7f0803c5;

    public static int diamond_package_diamond_image=0x7f0803c6;

    public static int diamond_recharge_image=0x7f0803c7;

    public static int diamond_recharge_red_border=0x7f0803c8;

    public static int diamond_rules_icon=0x7f0803c9;

    public static int diamond_seller_frame=0x7f0803ca;

    public static int diamond_seller_icon=0x7f0803cb;

    public static int dimond_icon=0x7f0803cc;

    public static int discount_banner=0x7f0803cd;

    public static int doubble_people_image=0x7f0803ce;

    public static int down_arrow=0x7f0803cf;

    public static int down_arrow_2=0x7f0803d0;

    public static int down_more_button=0x7f0803d1;

    public static int download_icon=0x7f0803d2;

    public static int edit_bio_edit_box=0x7f0803d3;

    public static int edit_icon_chat=0x7f0803d4;

    public static int edit_profile_diamond_card=0x7f0803d5;

    public static int edit_profile_edit_box=0x7f0803d6;

    public static int edit_profile_orange_line=0x7f0803d7;

    public static int edit_profile_red_camera_icon=0x7f0803d8;

    public static int edit_profile_shadow_card=0x7f0803d9;

    public static int edit_profile_update_card=0x7f0803da;

    public static int edit_profile_upload_icon=0x7f0803db;

    public static int emoji_icon=0x7f0803dc;

    public static int emoji_image=0x7f0803dd;

    public static int enjoy_club_text_bg=0x7f0803de;

    public static int entry_effect_dialog_image=0x7f0803df;

    public static int entry_image=0x7f0803e0;

    public static int event_split_bottom_sheet_bg=0x7f0803e1;

    public static int event_split_semple_image_1=0x7f0803e2;

    public static int event_split_semple_image_2=0x7f0803e3;

    public static int event_split_semple_image_3=0x7f0803e4;

    public static int event_split_semple_image_4=0x7f0803e5;

    public static int event_split_semple_image_5=0x7f0803e6;

    public static int event_split_semple_image_6=0x7f0803e7;

    public static int event_split_semple_image_7=0x7f0803e8;

    public static int event_split_semple_image_8=0x7f0803e9;

    public static int event_split_semple_image_9=0x7f0803ea;

    public static int exclamation_mark_icon=0x7f0803eb;

    public static int exclusive_frame_image_1=0x7f0803ec;

    public static int exclusive_frame_image_2=0x7f0803ed;

    public static int exclusive_frame_image_3=0x7f0803ee;

    public static int exclusive_frame_image_4=0x7f0803ef;

    public static int exclusive_gift_image=0x7f0803f0;

    public static int exclusive_mounts_image_1=0x7f0803f1;

    public static int exclusive_mounts_image_2=0x7f0803f2;

    public static int exclusive_mounts_image_3=0x7f0803f3;

    public static int exclusive_mounts_image_4=0x7f0803f4;

    public static int exclusive_mounts_image_5=0x7f0803f5;

    public static int exclusive_mounts_image_6=0x7f0803f6;

    public static int expand_image=0x7f0803f7;

    public static int eye_icon=0x7f0803f8;

    public static int eye_image=0x7f0803f9;

    public static int eye_majesticons=0x7f0803fa;

    public static int facebook_logo=0x7f0803fb;

    public static int fan_badge_image=0x7f0803fc;

    public static int fan_club_background=0x7f0803fd;

    public static int fan_club_bg=0x7f0803fe;

    public static int fan_club_challanges_icon=0x7f0803ff;

    public static int fan_club_image=0x7f080400;

    public static int fan_club_line=0x7f080401;

    public static int fans_text_bg=0x7f080402;

    public static int feedback_des_card=0x7f080403;

    public static int feedback_email_card=0x7f080404;

    public static int feedback_selected_card=0x7f080405;

    public static int feedback_selected_round=0x7f080406;

    public static int feedback_unselected_card=0x7f080407;

    public static int feedback_unselected_round=0x7f080408;

    public static int feedback_upload_image_icon=0x7f080409;

    public static int female_icon=0x7f08040a;

    public static int femel_profile_image=0x7f08040b;

    public static int fifteen_days_image=0x7f08040c;

    public static int five_minute_button=0x7f08040f;

    public static int flag_afghanistan=0x7f080410;

    public static int flag_bangladesh=0x7f080411;

    public static int follow_btn_live_streaming=0x7f080412;

    public static int follow_card_bg=0x7f080413;

    public static int follow_image=0x7f080414;

    public static int following_btn_live_streaming=0x7f080415;

    public static int following_image=0x7f080416;

    public static int frame_dialog_image=0x7f080417;

    public static int friend_bg=0x7f080418;

    public static int friends_from_public_profile=0x7f080419;

    public static int friends_profile_semple_img_1=0x7f08041a;

    public static int friends_profile_semple_img_2=0x7f08041b;

    public static int friends_profile_semple_img_3=0x7f08041c;

    public static int full_face_card=0x7f08041d;

    public static int gallery_challenges_card=0x7f08041e;

    public static int gallery_challlenge_available_card=0x7f08041f;

    public static int game_draw_icon=0x7f080420;

    public static int game_draw_image=0x7f080421;

    public static int game_draw_main_bg=0x7f080422;

    public static int gender_icon=0x7f080423;

    public static int gender_icon_1=0x7f080424;

    public static int gender_icon_2=0x7f080425;

    public static int gender_icon_red_bg=0x7f080426;

    public static int general_card=0x7f080427;

    public static int get_gold_coin_cross_image=0x7f080428;

    public static int get_gold_coin_icon=0x7f080429;

    public static int get_lucky_banner=0x7f08042a;

    public static int get_spiv_button=0x7f08042b;

    public static int gift_border=0x7f08042c;

    public static int gift_cell_selected_bg=0x7f08042d;
  }
}
