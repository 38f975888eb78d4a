/*
 * Holds a flat table of integer ids, with one public static final int per name, no methods and no
 * mutable state. Most fields take their value from an initializer on their own declaration. Those
 * are compile-time constants, so the compiler copies the literal into any class that reads them.
 * Exactly one hundred are blank finals that the static initializer at the end assigns when the
 * class is initialized, so readers fetch those from this class at run time. Declarations run in
 * ASCII order of name, upper-case names first, and in the stretches traced below each value is one
 * more than the one declared before it.
 */
package com.pridevo.unifi;

/**
 * Asks the compiler to silence warnings for every member of the class. Which warning names a
 * compiler honors is up to that compiler, and the annotation changes nothing about the values
 * callers read at run time.
 */
@SuppressWarnings("all")
public final class ViewIds {
  /**
   * First of the upper-case block, which sorts ahead of every lower-case name because upper-case
   * letters precede lower-case ones in ASCII. Its value 2131296256 is the smallest in the class.
   * Because it is a constant, a class that reads it keeps the literal in its own compiled code, so
   * a new value here reaches that class only after it is recompiled.
   */
  public static final int ALT = 2131296256;

  /**
   * Worked step: ALT is 2131296256, and BOTTOM_END, next in name order, is 2131296257. In this
   * block the value tracks the field's place in the sorted list of names rather than any grouping
   * the names suggest.
   */
  public static final int BOTTOM_END = 2131296257;

  public static final int BOTTOM_START = 2131296258;

  public static final int CTRL = 2131296259;

  public static final int FUNCTION = 2131296260;

  public static final int META = 2131296261;

  public static final int SHIFT = 2131296262;

  public static final int SYM = 2131296263;

  public static final int TOP_END = 2131296264;

  /**
   * TOP_START closes the upper-case block at 2131296265. The next value in sequence, 2131296266,
   * is not on a declaration; it is given to acceptButton inside the static initializer.
   */
  public static final int TOP_START = 2131296265;

  /**
   * This is a blank final, so Java's definite-assignment rule requires exactly one assignment to
   * it in the static initializer. Deleting that assignment or adding a second one is a compile
   * error rather than a silent zero or overwrite.
   */
  public static final int acceptButton;

  /**
   * Back to an initialized constant, at 2131296267, one past the 2131296266 that acceptButton
   * receives, so the two kinds of field interleave within a single numeric run.
   */
  public static final int accessibility_action_clickable_span = 2131296267;

  /**
   * Starts a run of thirty-two fields, suffixes 0 through 31, sorted by text rather than by
   * number: after _1 come _10 through _19, and only then _2.
   */
  public static final int accessibility_custom_action_0 = 2131296268;

  public static final int accessibility_custom_action_1 = 2131296269;

  public static final int accessibility_custom_action_10 = 2131296270;

  public static final int accessibility_custom_action_11 = 2131296271;

  public static final int accessibility_custom_action_12 = 2131296272;

  public static final int accessibility_custom_action_13 = 2131296273;

  public static final int accessibility_custom_action_14 = 2131296274;

  public static final int accessibility_custom_action_15 = 2131296275;

  public static final int accessibility_custom_action_16 = 2131296276;

  public static final int accessibility_custom_action_17 = 2131296277;

  public static final int accessibility_custom_action_18 = 2131296278;

  public static final int accessibility_custom_action_19 = 2131296279;

  /**
   * Worked example of the text ordering: _19 is 2131296279, this _2 field is 2131296280, and _3
   * further down is 2131296291. An id therefore cannot be computed by adding the suffix to _0's
   * 2131296268; look each one up by its field.
   */
  public static final int accessibility_custom_action_2 = 2131296280;

  public static final int accessibility_custom_action_20 = 2131296281;

  public static final int accessibility_custom_action_21 = 2131296282;

  public static final int accessibility_custom_action_22 = 2131296283;

  public static final int accessibility_custom_action_23 = 2131296284;

  public static final int accessibility_custom_action_24 = 2131296285;

  public static final int accessibility_custom_action_25 = 2131296286;

  public static final int accessibility_custom_action_26 = 2131296287;

  public static final int accessibility_custom_action_27 = 2131296288;

  public static final int accessibility_custom_action_28 = 2131296289;

  public static final int accessibility_custom_action_29 = 2131296290;

  public static final int accessibility_custom_action_3 = 2131296291;

  public static final int accessibility_custom_action_30 = 2131296292;

  public static final int accessibility_custom_action_31 = 2131296293;

  public static final int accessibility_custom_action_4 = 2131296294;

  public static final int accessibility_custom_action_5 = 2131296295;

  public static final int accessibility_custom_action_6 = 2131296296;

  public static final int accessibility_custom_action_7 = 2131296297;

  public static final int accessibility_custom_action_8 = 2131296298;

  /**
   * Last of the thirty-two, at 2131296299. The following value, 2131296300, belongs to
   * accountInfoContainer and is set in the static initializer.
   */
  public static final int accessibility_custom_action_9 = 2131296299;

  /**
   * Because this blank final is not a constant expression, it cannot be a switch case label or an
   * annotation element value. case ViewIds.accountInfoContainer fails to compile, while case
   * ViewIds.action0 on the next declaration compiles, so code branching on this id needs a
   * comparison such as an if chain.
   */
  public static final int accountInfoContainer;

  public static final int action0 = 2131296301;

  /**
   * Reading this field from another class first triggers initialization of ViewIds, which runs the
   * whole static initializer once. Reading a constant such as action0 does not, since its literal
   * was already copied into the reader.
   */
  public static final int actionButton;

  /**
   * Its value, 2131296303, is assigned in the static initializer right after actionButton's
   * 2131296302, and action_bar resumes the declared constants at 2131296304.
   */
  public static final int actionButtonContainer;

  public static final int action_bar = 2131296304;

  public static final int action_bar_activity_content = 2131296305;

  public static final int action_bar_container = 2131296306;

  public static final int action_bar_root = 2131296307;

  public static final int action_bar_spinner = 2131296308;

  public static final int action_bar_subtitle = 2131296309;

  public static final int action_bar_title = 2131296310;

  public static final int action_container = 2131296311;

  public static final int action_context_bar = 2131296312;

  public static final int action_divider = 2131296313;

  public static final int action_image = 2131296314;

  public static final int action_menu_divider = 2131296315;

  public static final int action_menu_presenter = 2131296316;

  public static final int action_mode_bar = 2131296317;

  public static final int action_mode_bar_stub = 2131296318;

  public static final int action_mode_close_button = 2131296319;

  public static final int action_text = 2131296320;

  public static final int actions = 2131296321;

  /**
   * activateButton and activateButtonContainer take 2131296322 and 2131296323 in the static
   * initializer. A caller compiled against them sees new values after only this class is rebuilt,
   * unlike the constants around them.
   */
  public static final int activateButton;

  public static final int activateButtonContainer;

  public static final int activity_chooser_view_content = 2131296324;

  /**
   * Short lowercase names such as add, all and always are ordinary entries in the same table.
   * Nothing in this class gives them any meaning beyond their int value.
   */
  public static final int add = 2131296325;

  public static final int addressTextView;

  public static final int adjust_height = 2131296327;

  public static final int adjust_width = 2131296328;

  public static final int alertTitle = 2131296329;

  public static final int all = 2131296330;

  public static final int always = 2131296331;

  public static final int amu_text = 2131296332;

  public static final int animatedDivider;

  public static final int answerTextView;

  public static final int applyButton;

  public static final int async = 2131296336;

  public static final int auto = 2131296337;

  public static final int automatic = 2131296338;

  public static final int backButton;

  public static final int beginning = 2131296340;

  public static final int blocking = 2131296341;

  public static final int bold = 2131296342;

  public static final int bottom = 2131296343;

  /**
   * buttonClose (2131296344) and closeButton further down (2131296368) are separate fields with
   * separate values, so swapping one name for the other at a call site changes which id is used.
   */
  public static final int buttonClose = 2131296344;

  public static final int buttonDone = 2131296345;

  public static final int buttonPanel = 2131296346;

  public static final int buttonRefresh = 2131296347;

  public static final int buttonsContainer = 2131296348;

  public static final int cancel_action = 2131296349;

  public static final int cancel_button = 2131296350;

  public static final int categoryContainer;

  public static final int categoryIcon = 2131296352;

  public static final int categoryPager;

  public static final int categoryTitleTextView = 2131296354;

  public static final int center = 2131296355;

  public static final int center_horizontal = 2131296356;

  public static final int center_vertical = 2131296357;

  public static final int checkbox = 2131296358;

  public static final int checked = 2131296359;

  public static final int chip = 2131296360;

  public static final int chip_group = 2131296361;

  public static final int chronometer = 2131296362;

  public static final int cityTextView = 2131296363;

  public static final int clearSearchButton;

  public static final int clear_text = 2131296365;

  public static final int clip_horizontal = 2131296366;

  public static final int clip_vertical = 2131296367;

  public static final int closeButton;

  public static final int collapseActionView = 2131296369;

  /**
   * confirmButton is a blank final set to 2131296370, while confirm_button on the next declaration
   * is a constant at 2131296371. The names differ only by case and underscore, yet the values
   * differ, and so does whether each may appear in a case label.
   */
  public static final int confirmButton;

  public static final int confirm_button = 2131296371;

  public static final int connectToggleContainer = 2131296372;

  public static final int connectToggleTextView = 2131296373;

  public static final int container = 2131296374;

  public static final int content = 2131296375;

  public static final int contentPanel = 2131296376;

  public static final int continentNameTextView = 2131296377;

  public static final int coordinator = 2131296378;

  public static final int countryContainer = 2131296379;

  public static final int countryList;

  public static final int credentialsTextView;

  public static final int custom = 2131296382;

  public static final int customPanel = 2131296383;

  public static final int cut = 2131296384;

  public static final int dark = 2131296385;

  public static final int date_picker_actions = 2131296386;

  public static final int declineButton;

  public static final int decor_content_parent = 2131296388;

  public static final int default_activity_button = 2131296389;

  public static final int descriptionTextView;

  public static final int design_bottom_sheet = 2131296391;

  public static final int design_menu_item_action_area = 2131296392;

  public static final int design_menu_item_action_area_stub = 2131296393;

  public static final int design_menu_item_text = 2131296394;

  public static final int design_navigation_view = 2131296395;

  public static final int dialog_button = 2131296396;

  public static final int directionsCardView;

  public static final int directionsIcon = 2131296398;

  public static final int disableHome = 2131296399;

  public static final int distanceContainer;

  /**
   * distanceKmTextView (2131296401, set in the static initializer) is a different id from both
   * distanceUnitTextView (2131296404) and distanceValueTextView (2131296405), although all three
   * sit in one short numeric stretch.
   */
  public static final int distanceKmTextView;

  public static final int distanceLabelTextView = 2131296402;

  public static final int distanceTextHolder = 2131296403;

  public static final int distanceUnitTextView = 2131296404;

  public static final int distanceValueTextView = 2131296405;

  public static final int divider = 2131296406;

  public static final int downloadButton;

  public static final int downloadLabel = 2131296408;

  public static final int dropdown_menu = 2131296409;

  public static final int edit_query = 2131296410;

  /**
   * emailInput and emailLayout are blank finals at 2131296411 and 2131296412, while emailTextView
   * just after them is a constant at 2131296413. Renaming or re-sorting any of them shifts nothing
   * else, since each value is its own literal and nothing derives one value from another.
   */
  public static final int emailInput;

  public static final int emailLayout;

  public static final int emailTextView = 2131296413;

  public static final int end = 2131296414;

  public static final int end_padder = 2131296415;

  public static final int enterAlways = 2131296416;

  public static final int enterAlwaysCollapsed = 2131296417;

  public static final int errorContainer;

  public static final int errorTextView = 2131296419;

  public static final int error_description = 2131296420;

  public static final int error_image = 2131296421;

  public static final int error_layout = 2131296422;

  public static final int error_retry = 2131296423;

  public static final int error_title = 2131296424;

  public static final int exitUntilCollapsed = 2131296425;

  public static final int expand_activities_button = 2131296426;

  public static final int expanded_menu = 2131296427;

  public static final int fade = 2131296428;

  public static final int faqTextView = 2131296429;

  public static final int favoriteContainer;

  public static final int favoriteIcon;

  public static final int favoriteTextView;

  public static final int favoritesButton;

  public static final int favoritesButtonCheck;

  /**
   * fill, fill_horizontal and fill_vertical hold 2131296435 through 2131296437. A suffixed name
   * sorts after its bare form because the shorter name runs out first once the shared prefix ends.
   */
  public static final int fill = 2131296435;

  public static final int fill_horizontal = 2131296436;

  public static final int fill_vertical = 2131296437;

  public static final int filled = 2131296438;

  public static final int filterCollapse = 2131296439;

  public static final int filterIcon;

  public static final int filterLayout = 2131296441;

  public static final int filterToggleView;

  public static final int filter_chip = 2131296443;

  public static final int filters_apply_container = 2131296444;

  public static final int fitToContents = 2131296445;

  public static final int fixed = 2131296446;

  public static final int forever = 2131296447;

  public static final int fragmentPager;

  public static final int fragment_container_view_tag = 2131296449;

  public static final int fromYouTextView = 2131296450;

  public static final int ghost_view = 2131296451;

  public static final int ghost_view_holder = 2131296452;

  public static final int glide_custom_view_target_tag = 2131296453;

  public static final int group_divider = 2131296454;

  public static final int hardware = 2131296455;

  public static final int headlineTextView;

  public static final int hideable = 2131296457;

  public static final int home = 2131296458;

  public static final int homeAsUp = 2131296459;

  /**
   * hoursLayout is a blank final at 2131296460, sitting between the constants homeAsUp
   * (2131296459) and hybrid (2131296461).
   */
  public static final int hoursLayout;

  public static final int hybrid = 2131296461;

  public static final int icon = 2131296462;

  public static final int icon_frame = 2131296463;

  public static final int icon_group = 2131296464;

  public static final int icon_only = 2131296465;

  public static final int ifRoom = 2131296466;

  public static final int image = 2131296467;

  public static final int imageView1 = 2131296468;

  public static final int imagesContainer;

  public static final int indicatorContainer = 2131296470;

  public static final int info = 2131296471;

  public static final int infoLayout = 2131296472;

  public static final int infoSeparator;

  public static final int inputTextView1 = 2131296474;

  public static final int instructionTextView = 2131296475;

  public static final int introGifView;

  public static final int intro_fragment = 2131296477;

  public static final int italic = 2131296478;

  public static final int item_touch_helper_previous_elevation = 2131296479;

  public static final int labeled = 2131296480;

  public static final int languageImageView = 2131296481;

  public static final int languageListView;

  public static final int languageNameTextView = 2131296483;

  public static final int languageTextView;

  public static final int largeLabel = 2131296485;

  public static final int latencyLabel = 2131296486;

  public static final int latencyTextView;

  public static final int left = 2131296488;

  public static final int legalTermsTextView;

  public static final int legalTextView;

  public static final int legalUrlButton;

  public static final int light = 2131296492;

  public static final int line1 = 2131296493;

  public static final int line3 = 2131296494;

  public static final int linkContainer;

  public static final int listMode = 2131296496;

  public static final int listView = 2131296497;

  public static final int list_item = 2131296498;

  public static final int loginButton;

  public static final int loginButtonContainer;

  public static final int logoutButton = 2131296501;

  public static final int lottie_layer_name = 2131296502;

  public static final int mainFragment = 2131296503;

  public static final int mainProgressView;

  public static final int main_details_fragment = 2131296505;

  public static final int map = 2131296506;

  public static final int mapFragment = 2131296507;

  public static final int masked = 2131296508;

  public static final int media_actions = 2131296509;

  public static final int medium = 2131296510;

  public static final int message = 2131296511;

  public static final int middle = 2131296512;

  public static final int mini = 2131296513;

  public static final int month_grid = 2131296514;

  public static final int month_navigation_bar = 2131296515;

  public static final int month_navigation_fragment_toggle = 2131296516;

  public static final int month_navigation_next = 2131296517;

  public static final int month_navigation_previous = 2131296518;

  public static final int month_title = 2131296519;

  public static final int mtrl_calendar_day_selector_frame = 2131296520;

  public static final int mtrl_calendar_days_of_week = 2131296521;

  public static final int mtrl_calendar_frame = 2131296522;

  public static final int mtrl_calendar_main_pane = 2131296523;

  public static final int mtrl_calendar_months = 2131296524;

  public static final int mtrl_calendar_selection_frame = 2131296525;

  public static final int mtrl_calendar_text_input_frame = 2131296526;

  public static final int mtrl_calendar_year_selector_frame = 2131296527;

  public static final int mtrl_card_checked_layer_id = 2131296528;

  public static final int mtrl_child_content_container = 2131296529;

  public static final int mtrl_internal_children_alpha_tag = 2131296530;

  public static final int mtrl_picker_fullscreen = 2131296531;

  public static final int mtrl_picker_header = 2131296532;

  public static final int mtrl_picker_header_selection_text = 2131296533;

  public static final int mtrl_picker_header_title_and_selection = 2131296534;

  public static final int mtrl_picker_header_toggle = 2131296535;

  public static final int mtrl_picker_text_input_date = 2131296536;

  public static final int mtrl_picker_text_input_range_end = 2131296537;

  public static final int mtrl_picker_text_input_range_start = 2131296538;

  public static final int mtrl_picker_title_text = 2131296539;

  public static final int multiply = 2131296540;

  public static final int myLocationCard;

  public static final int nameTextView;

  public static final int navigationBar;

  public static final int navigationContainer;

  public static final int navigation_header_container = 2131296545;

  public static final int nearbyPlacesCard;

  public static final int never = 2131296547;

  public static final int noHotspotsTextView = 2131296548;

  public static final int noRatingsTextView;

  public static final int noScroll = 2131296550;

  public static final int none = 2131296551;

  public static final int normal = 2131296552;

  public static final int notification_background = 2131296553;

  public static final int notification_main_column = 2131296554;

  public static final int notification_main_column_container = 2131296555;

  public static final int off = 2131296556;

  public static final int offlineTextView;

  public static final int offlineTitleContainer = 2131296558;

  public static final int on = 2131296559;

  public static final int openTravelCard = 2131296560;

  public static final int outline = 2131296561;

  public static final int pageIndicator;

  public static final int parallax = 2131296563;

  public static final int parentPanel = 2131296564;

  public static final int parent_matrix = 2131296565;

  /**
   * passwordInput is a blank final at 2131296566, while its neighbours passwordLayout (2131296567)
   * and password_toggle (2131296568) are constants. Moving a field from one kind to the other
   * changes whether callers inline it and whether it is allowed in a case label, so callers must
   * be recompiled and their switches rechecked.
   */
  public static final int passwordInput;

  public static final int passwordLayout = 2131296567;

  public static final int password_toggle = 2131296568;

  public static final int peekHeight = 2131296569;

  public static final int phoneTextView;

  public static final int pin = 2131296571;

  public static final int placeDirectionsIcon;

  public static final int placeDistanceValueTextView;

  public static final int placeFavoriteButton;

  public static final int placeIcon = 2131296575;

  public static final int placeImageView;

  public static final int placeLayout;

  public static final int placeNameTextView;

  public static final int placeTypeIcon = 2131296579;

  public static final int place_details_google_copy = 2131296580;

  public static final int place_details_images_scroll = 2131296581;

  public static final int place_details_rating_container = 2131296582;

  public static final int place_fragment = 2131296583;

  /**
   * placesRecyclerView (2131296584) and progressBar (2131296585) are blank finals, but
   * progressView right after them is a constant at 2131296586, so similar-looking names here still
   * differ in kind.
   */
  public static final int placesRecyclerView;

  public static final int progressBar;

  public static final int progressView = 2131296586;

  public static final int progress_circular = 2131296587;

  public static final int progress_horizontal = 2131296588;

  public static final int qaContainer;

  public static final int questionTextView;

  public static final int radio = 2131296591;

  public static final int ratingBar;

  public static final int ratingLayout;

  public static final int ratingTextView;

  public static final int recycler_view = 2131296595;

  public static final int regular = 2131296596;

  public static final int reportTextView;

  public static final int restart = 2131296598;

  public static final int resultAnimationView;

  public static final int resultLabelContainer;

  public static final int reverse = 2131296601;

  public static final int right = 2131296602;

  public static final int right_icon = 2131296603;

  public static final int right_side = 2131296604;

  public static final int rounded = 2131296605;

  public static final int satellite = 2131296606;

  public static final int saveButton = 2131296607;

  public static final int save_non_transition_alpha = 2131296608;

  public static final int save_overlay_view = 2131296609;

  public static final int scale = 2131296610;

  public static final int screen = 2131296611;

  public static final int scroll = 2131296612;

  public static final int scrollIndicatorDown = 2131296613;

  public static final int scrollIndicatorUp = 2131296614;

  /**
   * scrollView (2131296615) and scroll_view (2131296616) are adjacent but distinct ids, so code
   * that mixes the two spellings reads different values.
   */
  public static final int scrollView = 2131296615;

  public static final int scroll_view = 2131296616;

  public static final int scrollable = 2131296617;

  public static final int searchCard;

  public static final int searchContainer = 2131296619;

  public static final int searchIcon = 2131296620;

  public static final int searchInput;

  public static final int searchResultsList;

  public static final int searchResultsOverlay;

  public static final int search_badge = 2131296624;

  public static final int search_bar = 2131296625;

  public static final int search_button = 2131296626;

  public static final int search_close_btn = 2131296627;

  public static final int search_edit_frame = 2131296628;

  public static final int search_go_btn = 2131296629;

  public static final int search_mag_icon = 2131296630;

  public static final int search_plate = 2131296631;

  public static final int search_src_text = 2131296632;

  public static final int search_voice_btn = 2131296633;

  public static final int seekbar = 2131296634;

  public static final int seekbar_value = 2131296635;

  public static final int select_dialog_listview = 2131296636;

  public static final int selected = 2131296637;

  public static final int settings_travel_connected = 2131296638;

  public static final int settings_travel_not_connected = 2131296639;

  public static final int shortcut = 2131296640;

  public static final int showCustom = 2131296641;

  public static final int showHome = 2131296642;

  public static final int showTitle = 2131296643;

  public static final int signalTextView = 2131296644;

  public static final int sizeTextView = 2131296645;

  public static final int skipCollapsed = 2131296646;

  public static final int slide = 2131296647;

  public static final int smallLabel = 2131296648;

  public static final int smoothPager;

  public static final int snackbar_action = 2131296650;

  public static final int snackbar_text = 2131296651;

  public static final int snap = 2131296652;

  public static final int snapMargins = 2131296653;

  public static final int software = 2131296654;

  public static final int spacer = 2131296655;

  public static final int spinner = 2131296656;

  public static final int split_action_bar = 2131296657;

  public static final int src_atop = 2131296658;

  public static final int src_in = 2131296659;

  public static final int src_over = 2131296660;

  public static final int standard = 2131296661;

  public static final int start = 2131296662;

  public static final int staticImageView;

  public static final int statusTextView = 2131296664;

  public static final int status_bar_latest_event_content = 2131296665;

  public static final int stretch = 2131296666;

  public static final int submenuarrow = 2131296667;

  public static final int submit_area = 2131296668;

  public static final int suspendButton = 2131296669;

  public static final int suspendButtonContainer = 2131296670;

  public static final int switchWidget = 2131296671;

  public static final int tabIcon;

  public static final int tabMode = 2131296673;

  public static final int tabTitleTextView;

  public static final int tag_accessibility_actions = 2131296675;

  public static final int tag_accessibility_clickable_spans = 2131296676;

  public static final int tag_accessibility_heading = 2131296677;

  public static final int tag_accessibility_pane_title = 2131296678;

  public static final int tag_screen_reader_focusable = 2131296679;

  public static final int tag_transition_group = 2131296680;

  public static final int tag_unhandled_key_event_manager = 2131296681;

  public static final int tag_unhandled_key_listeners = 2131296682;

  /**
   * termsCheckBox and termsTextView are blank finals receiving 2131296683 and 2131296684,
   * bracketed by the constants tag_unhandled_key_listeners (2131296682) and terrain (2131296685).
   */
  public static final int termsCheckBox;

  public static final int termsTextView;

  public static final int terrain = 2131296685;

  public static final int test_checkbox_android_button_tint = 2131296686;

  public static final int test_checkbox_app_button_tint = 2131296687;

  public static final int text = 2131296688;

  public static final int text2 = 2131296689;

  public static final int textEnd = 2131296690;

  public static final int textSpacerNoButtons = 2131296691;

  public static final int textSpacerNoTitle = 2131296692;

  public static final int textStart = 2131296693;

  public static final int text_description = 2131296694;

  public static final int text_header = 2131296695;

  public static final int text_input_end_icon = 2131296696;

  public static final int text_input_start_icon = 2131296697;

  public static final int textinput_counter = 2131296698;

  public static final int textinput_error = 2131296699;

  public static final int textinput_helper_text = 2131296700;

  public static final int thin = 2131296701;

  public static final int time = 2131296702;

  public static final int title = 2131296703;

  public static final int titleContainer = 2131296704;

  public static final int titleDividerNoCustom = 2131296705;

  public static final int titleTextView;

  public static final int title_template = 2131296707;

  /**
   * toolbar is assigned 2131296708 in the static initializer, so its value can change without
   * recompiling classes that read it, while title_template before it and top after it are inlined
   * constants.
   */
  public static final int toolbar;

  public static final int top = 2131296709;

  public static final int topPanel = 2131296710;

  public static final int touch_outside = 2131296711;

  public static final int transition_current_scene = 2131296712;

  public static final int transition_layout_save = 2131296713;

  public static final int transition_position = 2131296714;

  public static final int transition_scene_layoutid_cache = 2131296715;

  public static final int transition_transform = 2131296716;

  public static final int travelAccTextView;

  public static final int travelButton;

  public static final int travelButtonCheck;

  public static final int travelTabLayout;

  public static final int unchecked = 2131296721;

  public static final int underlineView = 2131296722;

  /**
   * unifiButton and unifiButtonCheck get consecutive values, 2131296723 and 2131296724, in the
   * static initializer. The check field is its own id and is never computed from the button's
   * value.
   */
  public static final int unifiButton;

  public static final int unifiButtonCheck;

  public static final int uniform = 2131296725;

  public static final int unlabeled = 2131296726;

  public static final int up = 2131296727;

  public static final int updateAllButton = 2131296728;

  public static final int uploadLabel = 2131296729;

  public static final int uploadTextView;

  public static final int useLogo = 2131296731;

  public static final int versionTextView = 2131296732;

  public static final int videoView;

  public static final int view_offset_helper = 2131296734;

  public static final int visible = 2131296735;

  public static final int visible_removing_fragment_view_tag = 2131296736;

  public static final int webLinkTextView;

  public static final int webkit = 2131296738;

  public static final int webview = 2131296739;

  public static final int whatIsTravelTextLayout;

  public static final int wide = 2131296741;

  public static final int window = 2131296742;

  public static final int withText = 2131296743;

  public static final int workingHoursTextView;

  public static final int workingStateTextView;

  /**
   * wrap_content, the last declaration, holds 2131296746, the largest value in the class. The
   * range from ALT's 2131296256 to this value covers 491 integers, the same count as the field
   * declarations in the class.
   */
  public static final int wrap_content = 2131296746;

  // Assigned at class initialization, so these ids are not compile-time constants.
  static {
    // These assignments run once, in source order, when the class is initialized. They follow the
    // same name order as the declarations, so acceptButton's 2131296266 comes first and each later
    // line assigns a larger value.
    acceptButton = 2131296266;
    accountInfoContainer = 2131296300;
    actionButton = 2131296302;
    actionButtonContainer = 2131296303;
    activateButton = 2131296322;
    activateButtonContainer = 2131296323;
    addressTextView = 2131296326;
    animatedDivider = 2131296333;
    answerTextView = 2131296334;
    applyButton = 2131296335;
    backButton = 2131296339;
    categoryContainer = 2131296351;
    categoryPager = 2131296353;
    clearSearchButton = 2131296364;
    closeButton = 2131296368;
    confirmButton = 2131296370;
    // countryList and credentialsTextView receive 2131296380 and 2131296381. countryContainer,
    // declared just before countryList, is a constant at 2131296379, so a switch over these three
    // can use only countryContainer as a case label.
    countryList = 2131296380;
    credentialsTextView = 2131296381;
    declineButton = 2131296387;
    descriptionTextView = 2131296390;
    directionsCardView = 2131296397;
    distanceContainer = 2131296400;
    distanceKmTextView = 2131296401;
    downloadButton = 2131296407;
    emailInput = 2131296411;
    emailLayout = 2131296412;
    errorContainer = 2131296418;
    favoriteContainer = 2131296430;
    favoriteIcon = 2131296431;
    favoriteTextView = 2131296432;
    // favoritesButton and favoritesButtonCheck get consecutive values, 2131296433 and 2131296434.
    // travelButton and travelButtonCheck show the same pairing further down.
    favoritesButton = 2131296433;
    favoritesButtonCheck = 2131296434;
    filterIcon = 2131296440;
    filterToggleView = 2131296442;
    fragmentPager = 2131296448;
    headlineTextView = 2131296456;
    hoursLayout = 2131296460;
    imagesContainer = 2131296469;
    infoSeparator = 2131296473;
    introGifView = 2131296476;
    languageListView = 2131296482;
    languageTextView = 2131296484;
    latencyTextView = 2131296487;
    legalTermsTextView = 2131296489;
    legalTextView = 2131296490;
    legalUrlButton = 2131296491;
    linkContainer = 2131296495;
    loginButton = 2131296499;
    loginButtonContainer = 2131296500;
    mainProgressView = 2131296504;
    // Worked gap: mainProgressView just above is 2131296504 and this is 2131296541. The declared
    // constants main_details_fragment through multiply fill 2131296505 to 2131296540 in between.
    myLocationCard = 2131296541;
    nameTextView = 2131296542;
    navigationBar = 2131296543;
    navigationContainer = 2131296544;
    nearbyPlacesCard = 2131296546;
    noRatingsTextView = 2131296549;
    offlineTextView = 2131296557;
    pageIndicator = 2131296562;
    passwordInput = 2131296566;
    phoneTextView = 2131296570;
    placeDirectionsIcon = 2131296572;
    placeDistanceValueTextView = 2131296573;
    placeFavoriteButton = 2131296574;
    placeImageView = 2131296576;
    placeLayout = 2131296577;
    placeNameTextView = 2131296578;
    placesRecyclerView = 2131296584;
    // progressBar gets 2131296585 here, one below the declared constant progressView at
    // 2131296586.
    progressBar = 2131296585;
    qaContainer = 2131296589;
    questionTextView = 2131296590;
    ratingBar = 2131296592;
    ratingLayout = 2131296593;
    ratingTextView = 2131296594;
    reportTextView = 2131296597;
    resultAnimationView = 2131296599;
    resultLabelContainer = 2131296600;
    searchCard = 2131296618;
    searchInput = 2131296621;
    searchResultsList = 2131296622;
    searchResultsOverlay = 2131296623;
    // smoothPager's 2131296649 sits between the declared constants smallLabel (2131296648) and
    // snackbar_action (2131296650), so the static initializer and the declarations together keep
    // the run unbroken at this point.
    smoothPager = 2131296649;
    staticImageView = 2131296663;
    tabIcon = 2131296672;
    tabTitleTextView = 2131296674;
    termsCheckBox = 2131296683;
    termsTextView = 2131296684;
    titleTextView = 2131296706;
    toolbar = 2131296708;
    travelAccTextView = 2131296717;
    travelButton = 2131296718;
    travelButtonCheck = 2131296719;
    travelTabLayout = 2131296720;
    unifiButton = 2131296723;
    unifiButtonCheck = 2131296724;
    uploadTextView = 2131296730;
    videoView = 2131296733;
    webLinkTextView = 2131296737;
    whatIsTravelTextLayout = 2131296740;
    workingHoursTextView = 2131296744;
    // Last assignment, at 2131296745; wrap_content's 2131296746 is a declared constant. Once this
    // line runs, every blank final in the class holds its value, and no field of the class is
    // written again.
    workingStateTextView = 2131296745;
  }
}
