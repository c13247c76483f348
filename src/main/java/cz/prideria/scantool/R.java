package cz.prideria.scantool;

public final class R {
  private R() { }

  public static final class color {
    public static int ic_launcher_background = 0x7f050040;

    private color() { }
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f070072;
    public static int ic_launcher_foreground = 0x7f070073;
    public static int scan_tool_icon = 0x7f070081;

    private drawable() { }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;

    private mipmap() { }
  }

  public static final class string {
    public static int action_camera = 0x7f0d001b;
    public static int action_copy = 0x7f0d001c;
    public static int action_freeze = 0x7f0d001d;
    public static int action_gallery = 0x7f0d001e;
    public static int action_light = 0x7f0d001f;
    public static int action_note = 0x7f0d0020;
    public static int action_photo = 0x7f0d0021;
    public static int action_scan_next = 0x7f0d0022;
    public static int action_share = 0x7f0d0023;
    public static int action_speak = 0x7f0d0024;
    public static int annotation_color_green = 0x7f0d0026;
    public static int annotation_color_red = 0x7f0d0027;
    public static int annotation_eraser_large = 0x7f0d0028;
    public static int annotation_eraser_small = 0x7f0d0029;
    public static int annotation_width_extra_thick = 0x7f0d002a;
    public static int annotation_width_normal = 0x7f0d002b;
    public static int annotation_width_thick = 0x7f0d002c;
    public static int app_name = 0x7f0d002d;
    public static int camera_permission_button = 0x7f0d0035;
    public static int camera_permission_text = 0x7f0d0036;
    public static int camera_permission_title = 0x7f0d0037;
    public static int camera_preview_placeholder = 0x7f0d0038;
    public static int choice_blue = 0x7f0d0039;
    public static int choice_custom = 0x7f0d003a;
    public static int choice_dark = 0x7f0d003b;
    public static int choice_grayscale = 0x7f0d003c;
    public static int choice_green = 0x7f0d003d;
    public static int choice_high_contrast = 0x7f0d003e;
    public static int choice_large = 0x7f0d003f;
    public static int choice_light = 0x7f0d0040;
    public static int choice_medium = 0x7f0d0041;
    public static int choice_negative = 0x7f0d0042;
    public static int choice_normal = 0x7f0d0043;
    public static int choice_orange = 0x7f0d0044;
    public static int choice_small = 0x7f0d0045;
    public static int choice_system = 0x7f0d0046;
    public static int clipboard_scan_label = 0x7f0d0047;
    public static int ean_finder_active = 0x7f0d005f;
    public static int ean_finder_camera_hint = 0x7f0d0060;
    public static int ean_finder_change = 0x7f0d0061;
    public static int ean_finder_description = 0x7f0d0062;
    public static int ean_finder_found = 0x7f0d0063;
    public static int ean_finder_input = 0x7f0d0064;
    public static int ean_finder_invalid = 0x7f0d0065;
    public static int ean_finder_search_again = 0x7f0d0066;
    public static int ean_finder_start = 0x7f0d0067;
    public static int ean_finder_stop = 0x7f0d0068;
    public static int ean_finder_supported = 0x7f0d0069;
    public static int ean_finder_title = 0x7f0d006a;
    public static int history_cancel = 0x7f0d006b;
    public static int history_clear = 0x7f0d006c;
    public static int history_clear_confirm = 0x7f0d006d;
    public static int history_clear_text = 0x7f0d006e;
    public static int history_clear_title = 0x7f0d006f;
    public static int history_close = 0x7f0d0070;
    public static int history_delete_item = 0x7f0d0071;
    public static int history_delete_ocr_text = 0x7f0d0072;
    public static int history_delete_ocr_title = 0x7f0d0073;
    public static int history_empty = 0x7f0d0074;
    public static int history_item_copied = 0x7f0d0075;
    public static int history_no_results = 0x7f0d0076;
    public static int history_ocr_detail_title = 0x7f0d0077;
    public static int history_ocr_text = 0x7f0d0078;
    public static int history_open_detail = 0x7f0d0079;
    public static int history_save_changes = 0x7f0d007a;
    public static int history_search = 0x7f0d007b;
    public static int history_subtitle = 0x7f0d007c;
    public static int history_title = 0x7f0d007d;
    public static int language_czech = 0x7f0d0080;
    public static int language_english = 0x7f0d0081;
    public static int language_french = 0x7f0d0082;
    public static int language_german = 0x7f0d0083;
    public static int language_polish = 0x7f0d0084;
    public static int language_selected = 0x7f0d0085;
    public static int language_slovak = 0x7f0d0086;
    public static int language_spanish = 0x7f0d0087;
    public static int language_system = 0x7f0d0088;
    public static int last_scan_demo = 0x7f0d0089;
    public static int magnifier_frozen_gesture_hint = 0x7f0d00c3;
    public static int magnifier_subtitle = 0x7f0d00c4;
    public static int magnifier_title = 0x7f0d00c5;
    public static int nav_history = 0x7f0d00c6;
    public static int nav_magnifier = 0x7f0d00c7;
    public static int nav_ocr = 0x7f0d00c8;
    public static int nav_scanner = 0x7f0d00c9;
    public static int nav_settings = 0x7f0d00ca;
    public static int note_clear_confirm = 0x7f0d00cd;
    public static int note_clear_text = 0x7f0d00ce;
    public static int note_clear_title = 0x7f0d00cf;
    public static int ocr_camera_permission_text = 0x7f0d00d0;
    public static int ocr_clipboard_label = 0x7f0d00d1;
    public static int ocr_copied = 0x7f0d00d2;
    public static int ocr_edit = 0x7f0d00d3;
    public static int ocr_edited_text = 0x7f0d00d4;
    public static int ocr_editor_cancel = 0x7f0d00d5;
    public static int ocr_editor_field = 0x7f0d00d6;
    public static int ocr_editor_restore = 0x7f0d00d7;
    public static int ocr_editor_save = 0x7f0d00d8;
    public static int ocr_editor_title = 0x7f0d00d9;
    public static int ocr_found = 0x7f0d00da;
    public static int ocr_gallery_back_camera = 0x7f0d00db;
    public static int ocr_gallery_choose = 0x7f0d00dc;
    public static int ocr_gallery_choose_another = 0x7f0d00dd;
    public static int ocr_gallery_image = 0x7f0d00de;
    public static int ocr_gallery_load_failed = 0x7f0d00df;
    public static int ocr_gallery_no_text = 0x7f0d00e0;
    public static int ocr_gallery_processing = 0x7f0d00e1;
    public static int ocr_gallery_recognition_failed = 0x7f0d00e2;
    public static int ocr_hint = 0x7f0d00e3;
    public static int ocr_save_history = 0x7f0d00e4;
    public static int ocr_saved = 0x7f0d00e5;
    public static int ocr_select_hint = 0x7f0d00e6;
    public static int ocr_selected_block = 0x7f0d00e7;
    public static int ocr_share_title = 0x7f0d00e8;
    public static int ocr_share_unavailable = 0x7f0d00e9;
    public static int ocr_show_all_text = 0x7f0d00ea;
    public static int ocr_status_edited = 0x7f0d00eb;
    public static int ocr_status_gallery = 0x7f0d00ec;
    public static int ocr_status_live = 0x7f0d00ed;
    public static int ocr_status_paused = 0x7f0d00ee;
    public static int ocr_status_processing = 0x7f0d00ef;
    public static int ocr_subtitle = 0x7f0d00f0;
    public static int ocr_text_stats = 0x7f0d00f1;
    public static int ocr_title = 0x7f0d00f2;
    public static int ocr_waiting = 0x7f0d00f3;
    public static int photo_save_failed = 0x7f0d00f4;
    public static int photo_saved = 0x7f0d00f5;
    public static int preview_not_ready = 0x7f0d00f6;
    public static int qr_action = 0x7f0d00f7;
    public static int qr_contact_copied = 0x7f0d00f8;
    public static int qr_content_copied = 0x7f0d00f9;
    public static int qr_event_copied = 0x7f0d00fa;
    public static int qr_no_app = 0x7f0d00fb;
    public static int qr_wifi_copied = 0x7f0d00fc;
    public static int scanned_label = 0x7f0d00ff;
    public static int scanner_hint = 0x7f0d0100;
    public static int scanner_subtitle = 0x7f0d0101;
    public static int scanner_title = 0x7f0d0102;
    public static int settings_about = 0x7f0d0105;
    public static int settings_about_desc = 0x7f0d0106;
    public static int settings_accent_color = 0x7f0d0107;
    public static int settings_android_version = 0x7f0d0108;
    public static int settings_appearance = 0x7f0d0109;
    public static int settings_appearance_desc = 0x7f0d010a;
    public static int settings_appearance_section = 0x7f0d010b;
    public static int settings_author = 0x7f0d010c;
    public static int settings_auto_open_detail = 0x7f0d010d;
    public static int settings_auto_open_qr = 0x7f0d010e;
    public static int settings_auto_save = 0x7f0d010f;
    public static int settings_auto_trim = 0x7f0d0110;
    public static int settings_auto_zoom = 0x7f0d0111;
    public static int settings_backup = 0x7f0d0112;
    public static int settings_backup_diagnostics = 0x7f0d0113;
    public static int settings_brightness = 0x7f0d0114;
    public static int settings_camera_diagnostics = 0x7f0d0115;
    public static int settings_camera_runtime_info = 0x7f0d0116;
    public static int settings_changes = 0x7f0d0117;
    public static int settings_check_update = 0x7f0d0118;
    public static int settings_code_types = 0x7f0d0119;
    public static int settings_color_filter = 0x7f0d011a;
    public static int settings_continuous_scan = 0x7f0d011b;
    public static int settings_contrast = 0x7f0d011c;
    public static int settings_current_test_version = 0x7f0d011d;
    public static int settings_current_zoom = 0x7f0d011e;
    public static int settings_custom_window_size = 0x7f0d011f;
    public static int settings_default_zoom = 0x7f0d0120;
    public static int settings_device = 0x7f0d0121;
    public static int settings_digit_pause = 0x7f0d0122;
    public static int settings_donate_button = 0x7f0d0123;
    public static int settings_donate_description = 0x7f0d0124;
    public static int settings_donate_note = 0x7f0d0125;
    public static int settings_donate_section = 0x7f0d0126;
    public static int settings_donate_title = 0x7f0d0127;
    public static int settings_donate_unavailable = 0x7f0d0128;
    public static int settings_export_csv = 0x7f0d0129;
    public static int settings_export_saved = 0x7f0d012a;
    public static int settings_export_xlsx = 0x7f0d012b;
    public static int settings_feedback = 0x7f0d012c;
    public static int settings_feedback_subject = 0x7f0d012d;
    public static int settings_history = 0x7f0d012e;
    public static int settings_history_limit = 0x7f0d012f;
    public static int settings_import_history = 0x7f0d0130;
    public static int settings_language = 0x7f0d0131;
    public static int settings_language_description = 0x7f0d0132;
    public static int settings_language_section = 0x7f0d0133;
    public static int settings_license = 0x7f0d0134;
    public static int settings_lock_zoom = 0x7f0d0135;
    public static int settings_magnifier = 0x7f0d0136;
    public static int settings_magnifier_desc = 0x7f0d0137;
    public static int settings_ocr = 0x7f0d0138;
    public static int settings_ocr_continuous_scan = 0x7f0d0139;
    public static int settings_ocr_continuous_scan_desc = 0x7f0d013a;
    public static int settings_photo_quality = 0x7f0d013b;
    public static int settings_remember_torch = 0x7f0d013c;
    public static int settings_reset = 0x7f0d013d;
    public static int settings_restore = 0x7f0d013e;
    public static int settings_save_photos = 0x7f0d013f;
    public static int settings_scan_window_size = 0x7f0d0140;
    public static int settings_scanning = 0x7f0d0141;
    public static int settings_scanning_desc = 0x7f0d0142;
    public static int settings_sharpness = 0x7f0d0143;
    public static int settings_smart_parser = 0x7f0d0144;
    public static int settings_smart_parser_desc = 0x7f0d0145;
    public static int settings_sound = 0x7f0d0146;
    public static int settings_speech_rate = 0x7f0d0147;
    public static int settings_subtitle = 0x7f0d0148;
    public static int settings_technical = 0x7f0d0149;
    public static int settings_test_feedback = 0x7f0d014a;
    public static int settings_text_size = 0x7f0d014b;
    public static int settings_theme = 0x7f0d014c;
    public static int settings_title = 0x7f0d014d;
    public static int settings_unlimited = 0x7f0d014e;
    public static int settings_version = 0x7f0d014f;
    public static int settings_vibration = 0x7f0d0150;
    public static int settings_voice = 0x7f0d0151;
    public static int settings_voice_desc = 0x7f0d0152;
    public static int share_failed = 0x7f0d0153;
    public static int smart_parser_email = 0x7f0d0154;
    public static int smart_parser_open = 0x7f0d0155;
    public static int smart_parser_phone = 0x7f0d0156;
    public static int smart_parser_serial = 0x7f0d0157;
    public static int smart_parser_title = 0x7f0d0158;
    public static int smart_parser_vin = 0x7f0d0159;
    public static int smart_parser_web = 0x7f0d015a;
    public static int spoken_scanned = 0x7f0d015b;
    public static int waiting_for_scan = 0x7f0d0165;

    private string() { }
  }

  public static final class style {
    public static int Theme_ScanTool = 0x7f0e010f;

    private style() { }
  }

  public static final class xml {
    public static int backup_rules = 0x7f100000;
    public static int data_extraction_rules = 0x7f100001;
    public static int file_paths = 0x7f100002;
    public static int locales_config = 0x7f100003;

    private xml() { }
  }
}
