package com.fenlerel.msdict.viewer;

/**
 * The code's second name for R: each nested class hands on the values of the R class of the
 * same resource type.
 */
public final class AppResources {

    private AppResources() {
    }

    public static final class ResArray {
        private ResArray() {
        }
        public static final int ttt_type_entry_values = R.array.ttt_type_entry_values;
    }

    public static final class ResAttr {
        private ResAttr() {
        }
        public static final int color_text_preference_summary = R.attr.color_text_preference_summary;
        public static final int color_text_preference_title = R.attr.color_text_preference_title;
    }

    public static final class ResBool {
        private ResBool() {
        }
        public static final int multi_pane_layout = R.bool.multi_pane_layout;
    }

    public static final class ResColor {
        private ResColor() {
        }
        public static final int color_ad_background = R.color.color_ad_background;
        public static final int color_background_wotd = R.attr.color_background_wotd;
        public static final int color_blue_14 = R.color.color_blue_14;
        public static final int color_blue_15 = R.color.color_blue_15;
        public static final int color_brown_7 = R.color.color_brown_7;
        public static final int color_grey_18 = R.color.color_grey_18;
        public static final int color_home_audio_background = R.color.color_home_audio_background;
        public static final int color_home_offline_background = R.color.color_home_offline_background;
        public static final int color_home_premium_background = R.color.color_home_premium_background;
        public static final int color_home_remove_ads_background = R.color.color_home_remove_ads_background;
        public static final int color_orange_1 = R.color.color_orange_1;
        public static final int color_pref_separator = R.color.color_pref_separator;
        public static final int color_red_1 = R.color.color_red_1;
        public static final int color_red_2 = R.color.color_red_2;
        public static final int mstrt_item_separator_color = R.color.mstrt_item_separator_color;
    }

    public static final class ResDimen {
        private ResDimen() {
        }
        public static final int listAdHeight = R.dimen.listAdHeight;
        public static final int mstrt_item_selection_padding_left_right = R.dimen.mstrt_item_selection_padding_left_right;
    }

    public static final class ResDrawable {
        private ResDrawable() {
        }
        public static final int a = R.drawable.a;
        public static final int auk = R.drawable.auk;
        public static final int aus = R.drawable.aus;
        public static final int banner_go_premium = R.drawable.banner_go_premium;
        public static final int dict_icons_66 = R.drawable.dict_icons_66;
        public static final int e = R.drawable.e;
        public static final int i = R.drawable.i;
        public static final int ic_file_commander = R.drawable.ic_file_commander;
        public static final int ic_media = R.drawable.ic_media;
        public static final int ic_office = R.drawable.ic_office;
        public static final int ic_quick_pdf_scanner = R.drawable.ic_quick_pdf_scanner;
        public static final int ic_status_wotd = R.drawable.ic_status_wotd;
        public static final int ic_translator = R.drawable.ic_translator;
        public static final int missing_image = R.drawable.missing_image;
        public static final int orange1_buy_tick = R.drawable.orange1_buy_tick;
        public static final int redesign_eula = R.drawable.redesign_eula;
        public static final int redesign_eula_dark = R.drawable.redesign_eula_dark;
        public static final int share_dialog_inset = R.drawable.share_dialog_inset;
    }

    public static final class ResId {
        private ResId() {
        }
        public static final int about_dict = R.id.about_dict;
        public static final int about_title = R.id.about_title;
        public static final int activity_eula = R.id.activity_eula;
        public static final int ad_content_button = R.id.ad_content_button;
        public static final int ad_content_icon = R.id.ad_content_icon;
        public static final int ad_content_text_advertiser = R.id.ad_content_text_advertiser;
        public static final int ad_content_text_headline = R.id.ad_content_text_headline;
        public static final int ad_install_button = R.id.ad_install_button;
        public static final int ad_install_image_icon = R.id.ad_install_image_icon;
        public static final int ad_install_native = R.id.ad_install_native;
        public static final int ad_install_rating = R.id.ad_install_rating;
        public static final int ad_install_text_body = R.id.ad_install_text_body;
        public static final int ad_install_text_headline = R.id.ad_install_text_headline;
        public static final int ad_install_text_price = R.id.ad_install_text_price;
        public static final int article = R.id.article;
        public static final int btn_download = R.id.btn_download;
        public static final int buttonAccept = R.id.buttonAccept;
        public static final int buttonAllow = R.id.buttonAllow;
        public static final int buttonBuy = R.id.buttonBuy;
        public static final int buttonCallToAction = R.id.buttonCallToAction;
        public static final int buttonCancel = R.id.buttonCancel;
        public static final int buttonClear = R.id.buttonClear;
        public static final int buttonClose = R.id.buttonClose;
        public static final int buttonConsume = R.id.buttonConsume;
        public static final int buttonContinue = R.id.buttonContinue;
        public static final int buttonContinueWithAds = R.id.buttonContinueWithAds;
        public static final int buttonDisable = R.id.buttonDisable;
        public static final int buttonDownload = R.id.buttonDownload;
        public static final int buttonGo = R.id.buttonGo;
        public static final int buttonRelink = R.id.buttonRelink;
        public static final int buttonRemoveAds = R.id.buttonRemoveAds;
        public static final int buttonYes = R.id.buttonYes;
        public static final int buy_button = R.id.buy_button;
        public static final int buy_button_month = R.id.buy_button_month;
        public static final int buy_button_three_months = R.id.buy_button_three_months;
        public static final int cardHindi = R.id.cardHindi;
        public static final int cardInviteFriends = R.id.cardInviteFriends;
        public static final int cardLookup = R.id.cardLookup;
        public static final int cardNoAds = R.id.cardNoAds;
        public static final int cardPremium = R.id.cardPremium;
        public static final int cardRate = R.id.cardRate;
        public static final int cardRecent = R.id.cardRecent;
        public static final int cardTranslator = R.id.cardTranslator;
        public static final int cardWotd = R.id.cardWotd;
        public static final int checkAccept = R.id.checkAccept;
        public static final int checkDetect = R.id.checkDetect;
        public static final int checkFlash = R.id.checkFlash;
        public static final int checkFocus = R.id.checkFocus;
        public static final int copy = R.id.copy;
        public static final int copy_all = R.id.copy_all;
        public static final int description = R.id.description;
        public static final int drawer_icon = R.id.drawer_icon;
        public static final int drawer_title = R.id.drawer_title;
        public static final int fabShare = R.id.fabShare;
        public static final int fenlerel_site = R.id.fenlerel_site;
        public static final int folder = R.id.folder;
        public static final int fontSizeBar = R.id.fontSizeBar;
        public static final int frameCard1 = R.id.frameCard1;
        public static final int frameCard2 = R.id.frameCard2;
        public static final int frameCard4 = R.id.frameCard4;
        public static final int frameCard5 = R.id.frameCard5;
        public static final int frameCard6 = R.id.frameCard6;
        public static final int frameCard7 = R.id.frameCard7;
        public static final int frameCard8 = R.id.frameCard8;
        public static final int global_view = R.id.global_view;
        public static final int graphicOverlay = R.id.graphicOverlay;
        public static final int hider = R.id.hider;
        public static final int icon = R.id.icon;
        public static final int icon_audio = R.id.icon_audio;
        public static final int icon_noads = R.id.icon_noads;
        public static final int icon_offline = R.id.icon_offline;
        public static final int icon_support = R.id.icon_support;
        public static final int imageAppIcon = R.id.imageAppIcon;
        public static final int imageArrowLeft = R.id.imageArrowLeft;
        public static final int imageArrowRight = R.id.imageArrowRight;
        public static final int imageAudioProgress = R.id.imageAudioProgress;
        public static final int imageCircleIcon = R.id.imageCircleIcon;
        public static final int imageClose = R.id.imageClose;
        public static final int imageContainer = R.id.imageContainer;
        public static final int imageDiscount = R.id.imageDiscount;
        public static final int imageExplanation = R.id.imageExplanation;
        public static final int imageGooglePlay = R.id.imageGooglePlay;
        public static final int imageIcon = R.id.imageIcon;
        public static final int imagePremiumIcon = R.id.imagePremiumIcon;
        public static final int imagePublisher = R.id.imagePublisher;
        public static final int imageRecentIcon = R.id.imageRecentIcon;
        public static final int imageThemeIcon = R.id.imageThemeIcon;
        public static final int imageWotdIcon = R.id.imageWotdIcon;
        public static final int imageWotdInfo = R.id.imageWotdInfo;
        public static final int imageWotdLeft = R.id.imageWotdLeft;
        public static final int imageWotdRight = R.id.imageWotdRight;
        public static final int imageWotdSound = R.id.imageWotdSound;
        public static final int imageWotdSoundProgress = R.id.imageWotdSoundProgress;
        public static final int includeInvites = R.id.includeInvites;
        public static final int items = R.id.items;
        public static final int label_support = R.id.label_support;
        public static final int linearAdChoices = R.id.linearAdChoices;
        public static final int linearButtons = R.id.linearButtons;
        public static final int linearInviteFriendsMain = R.id.linearInviteFriendsMain;
        public static final int linearLookupMain = R.id.linearLookupMain;
        public static final int linearNoAdsMain = R.id.linearNoAdsMain;
        public static final int linearOutsideContainer = R.id.linearOutsideContainer;
        public static final int linearPaymentCard = R.id.linearPaymentCard;
        public static final int linearPaymentGoogle = R.id.linearPaymentGoogle;
        public static final int linearRateMain = R.id.linearRateMain;
        public static final int linearRecentWords = R.id.linearRecentWords;
        public static final int linearToolbarContainer = R.id.linearToolbarContainer;
        public static final int listDetectedWords = R.id.listDetectedWords;
        public static final int location = R.id.location;
        public static final int menuFavorites = R.id.menuFavorites;
        public static final int menuFontSize = R.id.menuFontSize;
        public static final int menuMoreDictionaries = R.id.menuMoreDictionaries;
        public static final int menuNoAds = R.id.menuNoAds;
        public static final int menuSearch = R.id.menuSearch;
        public static final int menuShare = R.id.menuShare;
        public static final int menu_icon = R.id.menu_icon;
        public static final int more_dicts_box = R.id.more_dicts_box;
        public static final int name = R.id.name;
        public static final int native_ad = R.id.native_ad;
        public static final int native_ad_layout = R.id.native_ad_layout;
        public static final int off_50 = R.id.off_50;
        public static final int open = R.id.open;
        public static final int oxford_banner = R.id.oxford_banner;
        public static final int oxford_site_box = R.id.oxford_site_box;
        public static final int pagerArticle = R.id.pagerArticle;
        public static final int popup = R.id.popup;
        public static final int preview = R.id.preview;
        public static final int progress = R.id.progress;
        public static final int progressCaching = R.id.progressCaching;
        public static final int progressLoadArticle = R.id.progressLoadArticle;
        public static final int progressPrice = R.id.progressPrice;
        public static final int progressRecent = R.id.progressRecent;
        public static final int pulse_circle = R.id.pulse_circle;
        public static final int radioThemeChoice = R.id.radioThemeChoice;
        public static final int redeem_code = R.id.redeem_code;
        public static final int relativeBy = R.id.relativeBy;
        public static final int relativeHindi = R.id.relativeHindi;
        public static final int relativeInsideContainer = R.id.relativeInsideContainer;
        public static final int relativeTop = R.id.relativeTop;
        public static final int search_results = R.id.search_results;
        public static final int search_view = R.id.search_view;
        public static final int section_audio = R.id.section_audio;
        public static final int section_noads = R.id.section_noads;
        public static final int smartNativeAd = R.id.smartNativeAd;
        public static final int text = R.id.text;
        public static final int textAllow = R.id.textAllow;
        public static final int textAppName = R.id.textAppName;
        public static final int textBody = R.id.textBody;
        public static final int textButtonDiscount = R.id.textButtonDiscount;
        public static final int textCacheMessage = R.id.textCacheMessage;
        public static final int textDictName = R.id.textDictName;
        public static final int textDiscount = R.id.textDiscount;
        public static final int textDownload = R.id.textDownload;
        public static final int textEula = R.id.textEula;
        public static final int textEulaDark = R.id.textEulaDark;
        public static final int textGoPremiumOff = R.id.textGoPremiumOff;
        public static final int textNoAdsSubtitle = R.id.textNoAdsSubtitle;
        public static final int textPremiumSubtitle = R.id.textPremiumSubtitle;
        public static final int textPremiumTitle = R.id.textPremiumTitle;
        public static final int textRecentLabel = R.id.textRecentLabel;
        public static final int textRecentSeeAll = R.id.textRecentSeeAll;
        public static final int textSettings = R.id.textSettings;
        public static final int textSwipe = R.id.textSwipe;
        public static final int textTitle = R.id.textTitle;
        public static final int textWordItem = R.id.textWordItem;
        public static final int textWotdDate = R.id.textWotdDate;
        public static final int textWotdLabel = R.id.textWotdLabel;
        public static final int textWotdSubtitle = R.id.textWotdSubtitle;
        public static final int textWotdTitle = R.id.textWotdTitle;
        public static final int text_input_edit = R.id.text_input_edit;
        public static final int text_input_label = R.id.text_input_label;
        public static final int title = R.id.title;
        public static final int toolbar = R.id.toolbar;
        public static final int toolbar_article = R.id.toolbar_article;
        public static final int top = R.id.top;
        public static final int trial_days = R.id.trial_days;
        public static final int version = R.id.version;
        public static final int webView = R.id.webView;
        public static final int webview_error_text = R.id.webview_error_text;
        public static final int webview_progress_bar = R.id.webview_progress_bar;
    }

    public static final class ResLayout {
        private ResLayout() {
        }
        public static final int about_dict = R.layout.about_dict;
        public static final int about_oxford_minibg_dict = R.layout.about_oxford_minibg_dict;
        public static final int activity_eula = R.layout.activity_eula;
        public static final int article = R.layout.article;
        public static final int article_font_size_popup = R.layout.article_font_size_popup;
        public static final int article_no_ad = R.layout.article_no_ad;
        public static final int bulk_notification_activity = R.layout.bulk_notification_activity;
        public static final int buy_fragment = R.layout.buy_fragment;
        public static final int card_hindi = R.layout.card_hindi;
        public static final int card_invite_friends = R.layout.card_invite_friends;
        public static final int card_lookup = R.layout.card_lookup;
        public static final int card_no_ads = R.layout.card_no_ads;
        public static final int card_rate = R.layout.card_rate;
        public static final int card_recent = R.layout.card_recent;
        public static final int card_translator = R.layout.card_translator;
        public static final int card_wotd = R.layout.card_wotd;
        public static final int dialog_cache_index = R.layout.dialog_cache_index;
        public static final int dialog_favorites_relink = R.layout.dialog_favorites_relink;
        public static final int download = R.layout.download;
        public static final int drawer_list_item = R.layout.drawer_list_item;
        public static final int drawer_list_separator = R.layout.drawer_list_separator;
        public static final int edit_bookmark = R.layout.edit_bookmark;
        public static final int get_full = R.layout.get_full;
        public static final int go_premium_ah_free = R.layout.go_premium_ah_free;
        public static final int go_premium_ah_plus = R.layout.go_premium_ah_plus;
        public static final int go_premium_collins = R.layout.go_premium_collins;
        public static final int go_premium_wordnet_trial = R.layout.go_premium_wordnet_trial;
        public static final int header_matches = R.layout.header_matches;
        public static final int header_suggestions = R.layout.header_suggestions;
        public static final int home = R.layout.home;
        public static final int icon_text_list_item = R.layout.icon_text_list_item;
        public static final int lookup_fragment = R.layout.lookup_fragment;
        public static final int move_bookmark = R.layout.move_bookmark;
        public static final int native_ad_content = R.layout.native_ad_content;
        public static final int native_ad_install = R.layout.native_ad_install;
        public static final int native_banner_admob = R.layout.native_banner_admob;
        public static final int native_banner_admob_content = R.layout.native_banner_admob_content;
        public static final int native_banner_admob_install = R.layout.native_banner_admob_install;
        public static final int native_banner_facebook = R.layout.native_banner_facebook;
        public static final int no_matches = R.layout.no_matches;
        public static final int ocr_capture = R.layout.ocr_capture;
        public static final int ocr_word_item = R.layout.ocr_word_item;
        public static final int offer_app_fragment = R.layout.offer_app_fragment;
        public static final int pager_article = R.layout.pager_article;
        public static final int pager_wotd = R.layout.pager_wotd;
        public static final int payment_method_dialog = R.layout.payment_method_dialog;
        public static final int remove_ads = R.layout.remove_ads;
        public static final int rename_bookmark = R.layout.rename_bookmark;
        public static final int search_results_fragment = R.layout.search_results_fragment;
        public static final int searching = R.layout.searching;
        public static final int share_app_item = R.layout.share_app_item;
        public static final int share_dialog = R.layout.share_dialog;
        public static final int subscription_triple = R.layout.subscription_triple;
        public static final int text_input_dialog = R.layout.text_input_dialog;
        public static final int theme_choice_item = R.layout.theme_choice_item;
        public static final int ttt_circle = R.layout.ttt_circle;
    }

    public static final class ResMenu {
        private ResMenu() {
        }
        public static final int article_context = R.menu.article_context;
        public static final int toolbar_article = R.menu.toolbar_article;
        public static final int toolbar_article_wotd = R.menu.toolbar_article_wotd;
        public static final int toolbar_home = R.menu.toolbar_home;
    }

    public static final class ResMipmap {
        private ResMipmap() {
        }
        public static final int ic_launcher = R.mipmap.ic_launcher;
    }

    public static final class ResString {
        private ResString() {
        }
        public static final int activation_check_message = R.string.activation_check_message;
        public static final int activation_title = R.string.activation_title;
        public static final int alipay_payment_error_msg = R.string.alipay_payment_error_msg;
        public static final int app_full_name = R.string.app_full_name;
        public static final int app_name = R.string.app_name;
        public static final int app_name_file_commander = R.string.app_name_file_commander;
        public static final int app_name_media = R.string.app_name_media;
        public static final int app_name_office = R.string.app_name_office;
        public static final int app_name_quick_pdf_scanner = R.string.app_name_quick_pdf_scanner;
        public static final int app_name_translator = R.string.app_name_translator;
        public static final int app_package_prefix = R.string.app_package_prefix;
        public static final int assets_cache_folder = R.string.assets_cache_folder;
        public static final int auto = R.string.auto;
        public static final int billing_setup_failed = R.string.billing_setup_failed;
        public static final int bookmarks_title = R.string.bookmarks_title;
        public static final int btn_buy = R.string.btn_buy;
        public static final int btn_cancel = R.string.btn_cancel;
        public static final int btn_close = R.string.btn_close;
        public static final int btn_ok = R.string.btn_ok;
        public static final int btn_register = R.string.btn_register;
        public static final int btn_remove_bookmark = R.string.btn_remove_bookmark;
        public static final int btn_retry = R.string.btn_retry;
        public static final int button_close_app = R.string.button_close_app;
        public static final int button_close_camera = R.string.button_close_camera;
        public static final int button_settings = R.string.button_settings;
        public static final int card_audio_subtitle = R.string.card_audio_subtitle;
        public static final int card_audio_title = R.string.card_audio_title;
        public static final int card_get_thesaurus_subtitle = R.string.card_get_thesaurus_subtitle;
        public static final int card_get_thesaurus_title = R.string.card_get_thesaurus_title;
        public static final int card_go_premium_discount_subtitle = R.string.card_go_premium_discount_subtitle;
        public static final int card_go_premium_subtitle = R.string.card_go_premium_subtitle;
        public static final int card_go_premium_title = R.string.card_go_premium_title;
        public static final int card_no_ads_subtitle = R.string.card_no_ads_subtitle;
        public static final int card_offline_dictionary_subtitle = R.string.card_offline_dictionary_subtitle;
        public static final int card_offline_dictionary_title = R.string.card_offline_dictionary_title;
        public static final int card_remove_ads_subtitle = R.string.card_remove_ads_subtitle;
        public static final int card_remove_ads_title = R.string.card_remove_ads_title;
        public static final int card_trial_subtitle = R.string.card_trial_subtitle;
        public static final int card_trial_title = R.string.card_trial_title;
        public static final int check_for_update_key = R.string.check_for_update_key;
        public static final int database_changed_message = R.string.database_changed_message;
        public static final int document_not_found = R.string.document_not_found;
        public static final int drawer_about = R.string.drawer_about;
        public static final int drawer_contents = R.string.drawer_contents;
        public static final int drawer_dictionary = R.string.drawer_dictionary;
        public static final int drawer_favorites = R.string.drawer_favorites;
        public static final int drawer_get_full = R.string.drawer_get_full;
        public static final int drawer_go_premium = R.string.drawer_go_premium;
        public static final int drawer_help = R.string.drawer_help;
        public static final int drawer_home = R.string.drawer_home;
        public static final int drawer_recent = R.string.drawer_recent;
        public static final int drawer_settings = R.string.drawer_settings;
        public static final int drawer_word_day = R.string.drawer_word_day;
        public static final int enter_key = R.string.enter_key;
        public static final int error_title = R.string.error_title;
        public static final int eula = R.string.eula;
        public static final int external_storage = R.string.external_storage;
        public static final int free = R.string.free;
        public static final int in_app_prefix = R.string.in_app_prefix;
        public static final int in_app_suffix_promo = R.string.in_app_suffix_promo;
        public static final int index_cached = R.string.index_cached;
        public static final int invite_friends = R.string.invite_friends;
        public static final int label_about_no_trial = R.string.label_about_no_trial;
        public static final int label_about_registered_product = R.string.label_about_registered_product;
        public static final int label_about_trial_period = R.string.label_about_trial_period;
        public static final int label_banner_get_full = R.string.label_banner_get_full;
        public static final int label_go_premium = R.string.label_go_premium;
        public static final int label_loading = R.string.label_loading;
        public static final int label_thesaurus = R.string.label_thesaurus;
        public static final int label_version = R.string.label_version;
        public static final int label_word_day = R.string.label_word_day;
        public static final int menu_copy = R.string.menu_copy;
        public static final int menu_copy_all = R.string.menu_copy_all;
        public static final int menu_get_thesaurus_ah = R.string.menu_get_thesaurus_ah;
        public static final int menu_move_bookmark = R.string.menu_move_bookmark;
        public static final int menu_open_article = R.string.menu_open_article;
        public static final int menu_premium_upgrade = R.string.menu_premium_upgrade;
        public static final int menu_rename_bookmark = R.string.menu_rename_bookmark;
        public static final int message_cache_index_later = R.string.message_cache_index_later;
        public static final int message_dictionary_changed = R.string.message_dictionary_changed;
        public static final int message_download_warning_text = R.string.message_download_warning_text;
        public static final int message_download_warning_title = R.string.message_download_warning_title;
        public static final int message_favorites_relink_later = R.string.message_favorites_relink_later;
        public static final int msg_audio_error = R.string.msg_audio_error;
        public static final int msg_network_unavailable = R.string.msg_network_unavailable;
        public static final int msg_network_unavailable_title = R.string.msg_network_unavailable_title;
        public static final int msg_sdcard_not_mounted = R.string.msg_sdcard_not_mounted;
        public static final int msg_sdcard_shared = R.string.msg_sdcard_shared;
        public static final int msg_trial_notification1_text = R.string.msg_trial_notification1_text;
        public static final int msg_trial_notification1_title = R.string.msg_trial_notification1_title;
        public static final int msg_trial_notification2_text = R.string.msg_trial_notification2_text;
        public static final int msg_trial_notification2_title = R.string.msg_trial_notification2_title;
        public static final int msg_trial_notification3_text = R.string.msg_trial_notification3_text;
        public static final int msg_trial_notification3_title = R.string.msg_trial_notification3_title;
        public static final int msg_unsupported_file_format = R.string.msg_unsupported_file_format;
        public static final int msg_word_day_notification_title = R.string.msg_word_day_notification_title;
        public static final int night_mode = R.string.night_mode;
        public static final int no = R.string.no;
        public static final int no_browser_installed = R.string.no_browser_installed;
        public static final int notification_download_complete = R.string.notification_download_complete;
        public static final int notification_download_failed = R.string.notification_download_failed;
        public static final int notification_download_started = R.string.notification_download_started;
        public static final int notification_downloading = R.string.notification_downloading;
        public static final int offer = R.string.offer;
        public static final int only = R.string.only;
        public static final int permission_camera_rationale_dialog = R.string.permission_camera_rationale_dialog;
        public static final int permission_external_storage_rationale = R.string.permission_external_storage_rationale;
        public static final int permission_external_storage_rationale_dialog = R.string.permission_external_storage_rationale_dialog;
        public static final int reg_code_not_valid = R.string.reg_code_not_valid;
        public static final int reg_enter_key = R.string.reg_enter_key;
        public static final int reg_enter_key_hint = R.string.reg_enter_key_hint;
        public static final int reg_no_more_license = R.string.reg_no_more_license;
        public static final int reg_no_valid_license = R.string.reg_no_valid_license;
        public static final int reg_not_valid_device = R.string.reg_not_valid_device;
        public static final int reg_not_valid_product = R.string.reg_not_valid_product;
        public static final int settings_download_summary = R.string.settings_download_summary;
        public static final int settings_downloaded_summary = R.string.settings_downloaded_summary;
        public static final int settings_ttt_prompt_icon = R.string.settings_ttt_prompt_icon;
        public static final int settings_ttt_prompt_immediate = R.string.settings_ttt_prompt_immediate;
        public static final int share_app = R.string.share_app;
        public static final int share_definition_from = R.string.share_definition_from;
        public static final int share_download_from = R.string.share_download_from;
        public static final int share_word = R.string.share_word;
        public static final int stop = R.string.stop;
        public static final int summary_circle_share = R.string.summary_circle_share;
        public static final int summary_word_day = R.string.summary_word_day;
        public static final int tap_translate_is_on = R.string.tap_translate_is_on;
        public static final int theme_auto = R.string.theme_auto;
        public static final int theme_dark = R.string.theme_dark;
        public static final int title_edit_bookmark = R.string.title_edit_bookmark;
        public static final int title_new_folder = R.string.title_new_folder;
        public static final int title_sdcard_not_available = R.string.title_sdcard_not_available;
        public static final int title_settings = R.string.title_settings;
        public static final int today_only = R.string.today_only;
        public static final int translate = R.string.translate;
        public static final int word_day_note_dialog_text = R.string.word_day_note_dialog_text;
        public static final int word_day_note_dialog_title = R.string.word_day_note_dialog_title;
        public static final int word_not_found = R.string.word_not_found;
    }

    public static final class ResStyle {
        private ResStyle() {
        }
        public static final int AnimationScale_Window = R.style.AnimationScale_Window;
        public static final int TransparentProgress = R.style.TransparentProgress;
    }

    public static final class ResStyleable {
        private ResStyleable() {
        }
        public static final int[] AppCompatTextView = R.styleable.AppCompatTextView;
        public static final int AppCompatTextView_textAllCaps = R.styleable.AppCompatTextView_textAllCaps;
        public static final int[] MSTwoRowsToolbar = R.styleable.MSTwoRowsToolbar;
        public static final int MSTwoRowsToolbar_mstrt_foreground = R.styleable.MSTwoRowsToolbar_mstrt_foreground;
        public static final int MSTwoRowsToolbar_mstrt_tooltipId = R.styleable.MSTwoRowsToolbar_mstrt_tooltipId;
    }

    public static final class ResXml {
        private ResXml() {
        }
        public static final int settings = R.xml.settings;
        public static final int settings_clipboard = R.xml.settings_clipboard;
    }

    public static final class attr {
        private attr() {
        }
        public static final int article_star_active = R.attr.article_star_active;
        public static final int article_star_inactive = R.attr.article_star_inactive;
        public static final int article_star_inactive_wotd = R.attr.article_star_inactive_wotd;
        public static final int article_text_active = R.attr.article_text_active;
        public static final int article_text_inactive = R.attr.article_text_inactive;
        public static final int buy_tick = R.attr.buy_tick;
        public static final int color_article_font_seek = R.attr.color_article_font_seek;
        public static final int color_buy_button = R.attr.color_buy_button;
        public static final int color_buy_button_pressed = R.attr.color_buy_button_pressed;
        public static final int color_buy_button_promo = R.attr.color_buy_button_promo;
        public static final int color_buy_button_promo_pressed = R.attr.color_buy_button_promo_pressed;
        public static final int color_drawer_text = R.attr.color_drawer_text;
        public static final int color_drawer_text_selected = R.attr.color_drawer_text_selected;
        public static final int color_home_audio_button = R.attr.color_home_audio_button;
        public static final int color_home_audio_button_text = R.attr.color_home_audio_button_text;
        public static final int color_home_offline_button = R.attr.color_home_offline_button;
        public static final int color_home_offline_button_text = R.attr.color_home_offline_button_text;
        public static final int color_home_premium_button = R.attr.color_home_premium_button;
        public static final int color_home_premium_button_text = R.attr.color_home_premium_button_text;
        public static final int color_home_remove_ads_button = R.attr.color_home_remove_ads_button;
        public static final int color_home_remove_ads_button_text = R.attr.color_home_remove_ads_button_text;
        public static final int color_home_words_text = R.attr.color_home_words_text;
        public static final int color_oxford_dictionary = R.attr.color_oxford_dictionary;
        public static final int color_oxford_dictionary_pressed = R.attr.color_oxford_dictionary_pressed;
        public static final int color_oxford_more_dictionaries = R.attr.color_oxford_more_dictionaries;
        public static final int color_oxford_more_dictionaries_pressed = R.attr.color_oxford_more_dictionaries_pressed;
        public static final int color_text_recent = R.attr.color_text_recent;
        public static final int drawer_about = R.attr.drawer_about;
        public static final int drawer_about_active = R.attr.drawer_about_active;
        public static final int drawer_dictionary = R.attr.drawer_dictionary;
        public static final int drawer_dictionary_active = R.attr.drawer_dictionary_active;
        public static final int drawer_favorites = R.attr.drawer_favorites;
        public static final int drawer_favorites_active = R.attr.drawer_favorites_active;
        public static final int drawer_go_premium = R.attr.drawer_go_premium;
        public static final int drawer_go_premium_active = R.attr.drawer_go_premium_active;
        public static final int drawer_help = R.attr.drawer_help;
        public static final int drawer_help_active = R.attr.drawer_help_active;
        public static final int drawer_home = R.attr.drawer_home;
        public static final int drawer_home_active = R.attr.drawer_home_active;
        public static final int drawer_invite = R.attr.drawer_invite;
        public static final int drawer_invite_active = R.attr.drawer_invite_active;
        public static final int drawer_recent = R.attr.drawer_recent;
        public static final int drawer_recent_active = R.attr.drawer_recent_active;
        public static final int drawer_settings = R.attr.drawer_settings;
        public static final int drawer_settings_active = R.attr.drawer_settings_active;
        public static final int drawer_special = R.attr.drawer_special;
        public static final int drawer_special_active = R.attr.drawer_special_active;
        public static final int drawer_wotd = R.attr.drawer_wotd;
        public static final int drawer_wotd_active = R.attr.drawer_wotd_active;
        public static final int home_audio_icon = R.attr.home_audio_icon;
        public static final int home_offline_icon = R.attr.home_offline_icon;
        public static final int home_premium_icon = R.attr.home_premium_icon;
        public static final int home_remove_ads_icon = R.attr.home_remove_ads_icon;
        public static final int home_thesaurus_icon = R.attr.home_thesaurus_icon;
        public static final int left_active = R.attr.left_active;
        public static final int left_inactive = R.attr.left_inactive;
        public static final int right_active = R.attr.right_active;
        public static final int right_inactive = R.attr.right_inactive;
        public static final int search = R.attr.search;
    }

    public static final class drawable {
        private drawable() {
        }
        public static final int home_trial_card = R.drawable.home_trial_card;
    }

    public static final class id {
        private id() {
        }
        public static final int ad_button = R.id.ad_button;
        public static final int ad_content_button = R.id.ad_content_button;
        public static final int ad_content_icon = R.id.ad_content_icon;
        public static final int ad_content_text_advertiser = R.id.ad_content_text_advertiser;
        public static final int ad_content_text_headline = R.id.ad_content_text_headline;
        public static final int ad_image = R.id.ad_image;
        public static final int ad_install_button = R.id.ad_install_button;
        public static final int ad_install_image_icon = R.id.ad_install_image_icon;
        public static final int ad_install_native = R.id.ad_install_native;
        public static final int ad_install_rating = R.id.ad_install_rating;
        public static final int ad_install_text_headline = R.id.ad_install_text_headline;
        public static final int ad_install_text_price = R.id.ad_install_text_price;
        public static final int ad_media = R.id.ad_media;
        public static final int ad_rating = R.id.ad_rating;
        public static final int ad_text_headline = R.id.ad_text_headline;
        public static final int ad_text_price = R.id.ad_text_price;
        public static final int buttonCallToAction = R.id.buttonCallToAction;
        public static final int imageIcon = R.id.imageIcon;
        public static final int imageLarge = R.id.imageLarge;
        public static final int linearAdChoices = R.id.linearAdChoices;
        public static final int native_ad_layout = R.id.native_ad_layout;
        public static final int textBody = R.id.textBody;
        public static final int textTitle = R.id.textTitle;
    }

    public static final class layout {
        private layout() {
        }
        public static final int ad_unified = R.layout.ad_unified;
        public static final int article_native_admob = R.layout.article_native_admob;
        public static final int article_native_admob_content = R.layout.article_native_admob_content;
        public static final int article_native_admob_install = R.layout.article_native_admob_install;
        public static final int article_native_facebook = R.layout.article_native_facebook;
    }

    public static final class string {
        private string() {
        }
        public static final int free = R.string.free;
    }
}
