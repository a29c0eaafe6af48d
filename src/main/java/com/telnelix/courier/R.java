package com.telnelix.courier;

/**
 * Holds the resource ids maintained and used by the application.
 */
public final class R {
  private R() {
  }

  /**
   * Color resources for app
   */
  public static final class color {
    private color() {
    }

    public static int brand = 2131099681;

    public static int ic_launcher_background = 2131099714;

    public static int screen = 2131099743;
  }

  /**
   * Drawable resources for app
   */
  public static final class drawable {
    private drawable() {
    }

    public static int ic_launcher_foreground = 2131230953;

    public static int ic_notification = 2131230954;
  }

  /**
   * Mipmap resources for app
   */
  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131558400;
  }

  /**
   * Plurals resources for app
   */
  public static final class plurals {
    private plurals() {
    }

    public static int members = 2131623936;

    public static int poll_votes = 2131623937;
  }

  /**
   * String resources for app
   */
  public static final class string {
    private string() {
    }

    public static int add = 2131755035;

    public static int add_reaction = 2131755036;

    public static int app_brand = 2131755038;

    public static int app_name = 2131755039;

    public static int app_version = 2131755040;

    public static int archive = 2131755041;

    public static int archived_chats = 2131755042;

    public static int archived_none = 2131755043;

    public static int attach = 2131755044;

    public static int attach_camera = 2131755045;

    public static int attach_gallery = 2131755046;

    public static int attach_gift = 2131755047;

    public static int attach_location = 2131755048;

    public static int attach_poll = 2131755049;

    public static int back = 2131755050;

    public static int badge_bot = 2131755051;

    public static int badge_checkin_30 = 2131755052;

    public static int badge_checkin_30_how = 2131755053;

    public static int badge_checkin_7 = 2131755054;

    public static int badge_checkin_7_how = 2131755055;

    public static int badge_first_buzz = 2131755056;

    public static int badge_first_buzz_how = 2131755057;

    public static int badge_first_gift = 2131755058;

    public static int badge_first_gift_how = 2131755059;

    public static int badge_flame_100 = 2131755060;

    public static int badge_flame_100_how = 2131755061;

    public static int badge_flame_30 = 2131755062;

    public static int badge_flame_30_how = 2131755063;

    public static int badge_flame_7 = 2131755064;

    public static int badge_flame_7_how = 2131755065;

    public static int badge_generous = 2131755066;

    public static int badge_generous_how = 2131755067;

    public static int badge_level_10 = 2131755068;

    public static int badge_level_10_how = 2131755069;

    public static int badge_level_25 = 2131755070;

    public static int badge_level_25_how = 2131755071;

    public static int badge_level_50 = 2131755072;

    public static int badge_level_50_how = 2131755073;

    public static int badge_support = 2131755074;

    public static int badge_verified = 2131755075;

    public static int badges_title = 2131755076;

    public static int battery_allow = 2131755077;

    public static int battery_note = 2131755078;

    public static int bot_about = 2131755079;

    public static int bot_button_gone = 2131755080;

    public static int bot_commands = 2131755081;

    public static int bot_find_hint = 2131755082;

    public static int bot_keyboard = 2131755083;

    public static int bot_menu = 2131755084;

    public static int bot_no_answer = 2131755085;

    public static int bot_not_found = 2131755086;

    public static int bot_send_message = 2131755087;

    public static int bot_site_linked = 2131755088;

    public static int bot_site_none = 2131755089;

    public static int bot_start = 2131755090;

    public static int bot_start_button = 2131755091;

    public static int bot_subtitle = 2131755092;

    public static int bot_username = 2131755093;

    public static int bot_what_can = 2131755094;

    public static int bots_create_hint = 2131755506;

    public static int bots_deposit = 2131755507;

    public static int bots_hint = 2131755095;

    public static int bots_how = 2131755508;

    public static int bots_intro = 2131755509;

    public static int bots_none = 2131755096;

    public static int buzz = 2131755097;

    public static int buzz_received = 2131755098;

    public static int buzz_sent = 2131755099;

    public static int buzz_too_soon = 2131755100;

    public static int call = 2131755101;

    public static int call_add = 2131755102;

    public static int call_add_title = 2131755103;

    public static int call_answer = 2131755104;

    public static int call_connecting = 2131755105;

    public static int call_decline = 2131755106;

    public static int call_end = 2131755107;

    public static int call_end_busy = 2131755108;

    public static int call_end_declined = 2131755109;

    public static int call_end_elsewhere = 2131755110;

    public static int call_end_failed = 2131755111;

    public static int call_end_missed = 2131755112;

    public static int call_end_no_answer = 2131755113;

    public static int call_end_offline = 2131755114;

    public static int call_end_unavailable = 2131755115;

    public static int call_entry_answered = 2131755116;

    public static int call_entry_group = 2131755117;

    public static int call_entry_missed = 2131755118;

    public static int call_entry_no_answer = 2131755119;

    public static int call_group_from = 2131755120;

    public static int call_hang_up = 2131755121;

    public static int call_in_call = 2131755122;

    public static int call_incoming = 2131755123;

    public static int call_invite_BUSY = 2131755124;

    public static int call_invite_FULL = 2131755125;

    public static int call_invite_GONE = 2131755126;

    public static int call_invite_UNAVAILABLE = 2131755127;

    public static int call_mute = 2131755128;

    public static int call_ongoing_with = 2131755136;

    public static int call_ringing = 2131755137;

    public static int call_speaker = 2131755138;

    public static int call_voice = 2131755139;

    public static int cancel = 2131755140;

    public static int cant_delete = 2131755141;

    public static int cant_forward = 2131755142;

    public static int channel_calls = 2131755143;

    public static int channel_delete = 2131755144;

    public static int channel_messages = 2131755145;

    public static int channel_name = 2131755146;

    public static int channel_service = 2131755147;

    public static int channel_text = 2131755148;

    public static int channel_voice = 2131755149;

    public static int checkin_day = 2131755150;

    public static int checkin_done = 2131755151;

    public static int checkin_streak = 2131755152;

    public static int checkin_title = 2131755153;

    public static int checkin_waiting = 2131755154;

    public static int connecting = 2131755175;

    public static int contacts_allow = 2131755176;

    public static int contacts_allow_hint = 2131755177;

    public static int contacts_empty = 2131755178;

    public static int contacts_title = 2131755179;

    public static int copied = 2131755180;

    public static int copy = 2131755181;

    public static int courier = 2131755182;

    public static int delete = 2131755185;

    public static int delete_for_everyone = 2131755186;

    public static int delete_for_me = 2131755187;

    public static int delete_many_title = 2131755188;

    public static int delete_one_title = 2131755189;

    public static int delete_too_late = 2131755190;

    public static int developers_site = 2131755191;

    public static int dispatch = 2131755192;

    public static int dispatch_hint = 2131755193;

    public static int dispatch_subtitle = 2131755194;

    public static int e2e_short = 2131755196;

    public static int earn_chat = 2131755197;

    public static int earn_checkin = 2131755198;

    public static int earn_flames = 2131755199;

    public static int earn_gifts = 2131755200;

    public static int earn_title = 2131755201;

    public static int edited = 2131755202;

    public static int emoji = 2131755203;

    public static int failed_generic = 2131755226;

    public static int favorite_add = 2131755227;

    public static int favorite_remove = 2131755228;

    public static int filter_all = 2131755229;

    public static int filter_bots = 2131755230;

    public static int filter_favorites = 2131755231;

    public static int filter_groups = 2131755232;

    public static int filter_unread = 2131755233;

    public static int find_bot = 2131755234;

    public static int forward = 2131755235;

    public static int forward_to = 2131755236;

    public static int forwarded = 2131755237;

    public static int forwarded_done = 2131755238;

    public static int gift_balance = 2131755239;

    public static int gift_crown = 2131755240;

    public static int gift_heart = 2131755241;

    public static int gift_hint = 2131755242;

    public static int gift_lion = 2131755243;

    public static int gift_not_enough = 2131755244;

    public static int gift_party = 2131755245;

    public static int gift_received = 2131755246;

    public static int gift_rocket = 2131755247;

    public static int gift_rose = 2131755248;

    public static int gift_sent = 2131755249;

    public static int gift_title = 2131755250;

    public static int gift_unknown = 2131755251;

    public static int group = 2131755252;

    public static int inline_bot_started = 2131755255;

    public static int inline_empty = 2131755256;

    public static int inline_not_private = 2131755257;

    public static int inline_searching = 2131755258;

    public static int invite_check = 2131755259;

    public static int invite_code = 2131755260;

    public static int invite_hint = 2131755261;

    public static int invite_join = 2131755262;

    public static int invite_joined = 2131755263;

    public static int invite_not_found = 2131755264;

    public static int keyboard = 2131755265;

    public static int kick = 2131755266;

    public static int level_short = 2131755267;

    public static int level_top = 2131755268;

    public static int level_word = 2131755269;

    public static int level_xp = 2131755270;

    public static int loading = 2131755271;

    public static int location_failed = 2131755272;

    public static int location_permission = 2131755273;

    public static int locked_message = 2131755274;

    public static int login_account_note = 2131755275;

    public static int login_action = 2131755276;

    public static int login_failed = 2131755277;

    public static int login_hint = 2131755278;

    public static int login_missing = 2131755279;

    public static int login_password = 2131755280;

    public static int login_title = 2131755281;

    public static int login_too_many = 2131755282;

    public static int login_username = 2131755283;

    public static int login_with_phone = 2131755284;

    public static int login_with_username = 2131755285;

    public static int login_wrong = 2131755286;

    public static int make_admin = 2131755344;

    public static int make_member = 2131755345;

    public static int me = 2131755346;

    public static int members_count = 2131755347;

    public static int menu = 2131755348;

    public static int messages_failed = 2131755349;

    public static int mic_permission = 2131755350;

    public static int my_bots = 2131755351;

    public static int new_message = 2131755353;

    public static int no_messages = 2131755354;

    public static int no_results = 2131755355;

    public static int offline = 2131755357;

    public static int offline_status = 2131755358;

    public static int ok = 2131755359;

    public static int online = 2131755360;

    public static int open_botfather = 2131755361;

    public static int open_link = 2131755362;

    public static int open_link_title = 2131755363;

    public static int open_map = 2131755364;

    public static int peer_needs_update = 2131755365;

    public static int photo_failed = 2131755366;

    public static int pin = 2131755367;

    public static int pinned_count = 2131755368;

    public static int pinned_message = 2131755369;

    public static int poll_anonymous = 2131755370;

    public static int poll_anonymous_label = 2131755371;

    public static int poll_close = 2131755372;

    public static int poll_closed = 2131755373;

    public static int poll_multiple = 2131755374;

    public static int poll_multiple_label = 2131755375;

    public static int poll_needs = 2131755376;

    public static int poll_new = 2131755377;

    public static int poll_no_voters = 2131755378;

    public static int poll_option = 2131755379;

    public static int poll_public_label = 2131755380;

    public static int poll_question = 2131755381;

    public static int poll_retract = 2131755382;

    public static int poll_send = 2131755383;

    public static int poll_vote = 2131755384;

    public static int poll_voters = 2131755385;

    public static int preview_buzz = 2131755386;

    public static int preview_gift = 2131755387;

    public static int preview_location = 2131755388;

    public static int preview_photo = 2131755389;

    public static int preview_poll = 2131755390;

    public static int preview_voice = 2131755391;

    public static int private_chat = 2131755392;

    public static int read_only = 2131755395;

    public static int read_only_room = 2131755396;

    public static int record_voice = 2131755397;

    public static int recording = 2131755398;

    public static int retry = 2131755399;

    public static int role_admin = 2131755400;

    public static int role_member = 2131755401;

    public static int role_owner = 2131755402;

    public static int room_gone = 2131755403;

    public static int rooms_failed = 2131755404;

    public static int rooms_title = 2131755405;

    public static int search = 2131755406;

    public static int select = 2131755408;

    public static int selection_end = 2131755410;

    public static int send = 2131755411;

    public static int send_failed = 2131755412;

    public static int server_add_bot = 2131755413;

    public static int server_create = 2131755414;

    public static int server_create_action = 2131755415;

    public static int server_delete = 2131755416;

    public static int server_delete_confirm = 2131755417;

    public static int server_gone = 2131755418;

    public static int server_invite = 2131755419;

    public static int server_invite_link_share = 2131755420;

    public static int server_invite_share = 2131755421;

    public static int server_join = 2131755422;

    public static int server_leave = 2131755423;

    public static int server_leave_confirm = 2131755424;

    public static int server_members = 2131755425;

    public static int server_name = 2131755426;

    public static int server_new_channel = 2131755427;

    public static int server_new_invite = 2131755428;

    public static int servers_empty = 2131755429;

    public static int servers_hint = 2131755430;

    public static int service_connected = 2131755431;

    public static int sign_out = 2131755432;

    public static int signup_action = 2131755433;

    public static int signup_blocked = 2131755434;

    public static int signup_cancel = 2131755435;

    public static int signup_expired = 2131755436;

    public static int signup_hint = 2131755437;

    public static int signup_missing = 2131755438;

    public static int signup_name = 2131755439;

    public static int signup_phone = 2131755440;

    public static int signup_phone_invalid = 2131755441;

    public static int signup_phone_placeholder = 2131755510;

    public static int signup_rejected = 2131755442;

    public static int signup_waiting = 2131755443;

    public static int signup_waiting_title = 2131755444;

    public static int slide_to_cancel = 2131755445;

    public static int slide_to_lock = 2131755446;

    public static int sparks_balance = 2131755447;

    public static int sparks_row = 2131755448;

    public static int sparks_title = 2131755449;

    public static int tab_account = 2131755456;

    public static int tab_bots = 2131755457;

    public static int tab_chats = 2131755458;

    public static int tab_servers = 2131755459;

    public static int text_channels = 2131755461;

    public static int tick_delivered = 2131755462;

    public static int tick_read = 2131755463;

    public static int tick_sent = 2131755464;

    public static int to_bottom = 2131755465;

    public static int today = 2131755466;

    public static int too_fast = 2131755467;

    public static int typing = 2131755470;

    public static int typing_named = 2131755471;

    public static int unarchive = 2131755472;

    public static int unpin = 2131755473;

    public static int update_allow = 2131755474;

    public static int update_body = 2131755475;

    public static int update_downloading = 2131755476;

    public static int update_failed_cancelled = 2131755477;

    public static int update_failed_download = 2131755478;

    public static int update_failed_install = 2131755479;

    public static int update_failed_title = 2131755480;

    public static int update_installing = 2131755481;

    public static int update_later = 2131755482;

    public static int update_now = 2131755483;

    public static int update_permission = 2131755484;

    public static int update_retry = 2131755485;

    public static int update_title = 2131755486;

    public static int via_bot = 2131755487;

    public static int voice_alone = 2131755488;

    public static int voice_channel_label = 2131755489;

    public static int voice_channels = 2131755490;

    public static int voice_failed = 2131755491;

    public static int voice_here = 2131755492;

    public static int voice_join = 2131755493;

    public static int voice_leave = 2131755494;

    public static int voice_minimise = 2131755495;

    public static int voice_too_short = 2131755496;

    public static int voice_with = 2131755497;

    public static int webapp_close = 2131755498;

    public static int webapp_data_sent = 2131755499;

    public static int webapp_reload = 2131755500;

    public static int webapp_unavailable = 2131755501;

    public static int write_message = 2131755502;

    public static int yes = 2131755503;

    public static int yesterday = 2131755504;

    public static int your_bots = 2131755505;
  }

  /**
   * Style resources for app
   */
  public static final class style {
    private style() {
    }

    public static int Theme_TelneLixCourier = 2131820820;
  }

  /**
   * Xml resources for app
   */
  public static final class xml {
    private xml() {
    }

    public static int file_paths = 2131951616;
  }
}
