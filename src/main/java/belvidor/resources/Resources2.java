/*
 * Defines 425 named int constants inside the nested Id class and nothing else: no methods, no
 * instance state, no logic. Values start at 2131230720 and rise by exactly one per name, so each
 * value equals 2131230720 plus the name's position from zero. Names run in character-code order,
 * so uppercase-leading names come first. Because each field is static final with a constant
 * initializer, Java copies these values into any class that uses them at compile time; a changed
 * value only takes effect there after that class is recompiled.
 */
package belvidor.resources;

/**
 * Final, so it cannot be subclassed. Its only member is the nested Id class, and no code here
 * creates or needs an instance, since every field below is static.
 */
public final class Resources2 {
    /**
     * Nested and static, so callers read a value as Resources2.Id.NAME with no enclosing object.
     * All fields are public static final ints, so they can be used anywhere a constant expression
     * is required, including switch case labels. No two values are equal, so no two of these names
     * can clash as labels in the same switch.
     */
    public static final class Id {
        /**
         * Lowest value and the base for the arithmetic below: a constant's value is 2131230720
         * plus the number of names before it. ALT has none, so it gets the base itself.
         */
        public static final int ALT = 2131230720;
        /**
         * CTRL sorts before CropOverlayView because uppercase 'T' has a lower character code than
         * lowercase 'r'; order here follows character codes, not dictionary order.
         */
        public static final int CTRL = 2131230721;
        public static final int CropOverlayView = 2131230722;
        public static final int CropProgressBar = 2131230723;
        public static final int FUNCTION = 2131230724;
        /**
         * A name with an underscore among the uppercase-leading group. It still sits by its first
         * letters, between FUNCTION and META, with value 2131230725, five above the base.
         */
        public static final int ImageView_image = 2131230725;
        public static final int META = 2131230726;
        public static final int SHIFT = 2131230727;
        public static final int SYM = 2131230728;
        /**
         * First name starting with a lowercase letter. Nine uppercase-leading names come before
         * it, so its value is 2131230720 + 9 = 2131230729.
         */
        public static final int about = 2131230729;
        public static final int acceptGDPR = 2131230730;
        public static final int accidentSwitch = 2131230731;
        /**
         * action0 comes before actionButtonLayout, which comes before action_bar, because the
         * digit '0' has a lower character code than 'B', which is lower than '_'. The values
         * follow that order: 2131230732, 2131230733, 2131230734.
         */
        public static final int action0 = 2131230732;
        public static final int actionButtonLayout = 2131230733;
        public static final int action_bar = 2131230734;
        public static final int action_bar_activity_content = 2131230735;
        public static final int action_bar_container = 2131230736;
        public static final int action_bar_root = 2131230737;
        public static final int action_bar_spinner = 2131230738;
        public static final int action_bar_subtitle = 2131230739;
        public static final int action_bar_title = 2131230740;
        public static final int action_container = 2131230741;
        public static final int action_context_bar = 2131230742;
        public static final int action_divider = 2131230743;
        public static final int action_image = 2131230744;
        public static final int action_menu_divider = 2131230745;
        public static final int action_menu_presenter = 2131230746;
        public static final int action_mode_bar = 2131230747;
        public static final int action_mode_bar_stub = 2131230748;
        public static final int action_mode_close_button = 2131230749;
        public static final int action_text = 2131230750;
        /**
         * actions follows action_text because '_' has a lower character code than 's'. Adjacent
         * names that share a prefix do not share a value; each step adds one.
         */
        public static final int actions = 2131230751;
        public static final int activityModeImage = 2131230752;
        public static final int activity_chooser_view_content = 2131230753;
        public static final int add = 2131230754;
        public static final int addRemoveAdmin = 2131230755;
        public static final int address = 2131230756;
        public static final int adjust_height = 2131230757;
        public static final int adjust_width = 2131230758;
        public static final int alertTitle = 2131230759;
        /**
         * all (2131230760) and always (2131230761) are separate fields; a short name that is a
         * prefix of a longer one sorts first and takes the smaller value.
         */
        public static final int all = 2131230760;
        public static final int always = 2131230761;
        public static final int alwaysAllow = 2131230762;
        public static final int areaIndicator = 2131230763;
        public static final int arriveIcon = 2131230764;
        public static final int arriveLayout = 2131230765;
        public static final int arriveTime = 2131230766;
        public static final int arrivesSwitch = 2131230767;
        public static final int arrow = 2131230768;
        public static final int arrowRight = 2131230769;
        public static final int async = 2131230770;
        public static final int auto = 2131230771;
        public static final int avi = 2131230772;
        public static final int back = 2131230773;
        public static final int backgroundView = 2131230774;
        public static final int basic = 2131230775;
        public static final int battery = 2131230776;
        public static final int batteryIcon = 2131230777;
        public static final int batteryLayout = 2131230778;
        public static final int beginning = 2131230779;
        public static final int blocking = 2131230780;
        public static final int bottom = 2131230781;
        public static final int bottomMenuOverlay = 2131230782;
        public static final int bottomSlidingLayer = 2131230783;
        public static final int buttonPanel = 2131230784;
        public static final int callNow = 2131230785;
        public static final int calories = 2131230786;
        public static final int cameraIcon = 2131230787;
        public static final int cancel_action = 2131230788;
        public static final int carIcon = 2131230789;
        public static final int center = 2131230790;
        public static final int centerCrop = 2131230791;
        public static final int centerInside = 2131230792;
        public static final int center_horizontal = 2131230793;
        public static final int center_vertical = 2131230794;
        public static final int chains = 2131230795;
        public static final int character = 2131230796;
        public static final int chatButton = 2131230797;
        public static final int chatIcon = 2131230798;
        public static final int chatMessageToSend = 2131230799;
        public static final int chatNotification = 2131230800;
        public static final int checkGroup = 2131230801;
        public static final int checkbox = 2131230802;
        public static final int chooseDate = 2131230803;
        public static final int chronometer = 2131230804;
        public static final int clamp = 2131230805;
        public static final int clip_horizontal = 2131230806;
        public static final int clip_vertical = 2131230807;
        public static final int close = 2131230808;
        public static final int closeGDPR = 2131230809;
        public static final int code = 2131230810;
        public static final int collapseActionView = 2131230811;
        public static final int container = 2131230812;
        public static final int contentPanel = 2131230813;
        public static final int coordinator = 2131230814;
        public static final int copyCode = 2131230815;
        public static final int countryFlag = 2131230816;
        public static final int countryLayout = 2131230817;
        public static final int countryName = 2131230818;
        public static final int countryPhoneNumberCode = 2131230819;
        public static final int create = 2131230820;
        public static final int createGroup = 2131230821;
        /**
         * createGrp and createGroup are distinct identifiers with distinct values, 2131230822 and
         * 2131230821. Code that picks one where it meant the other still compiles and quietly
         * compares against the wrong number.
         */
        public static final int createGrp = 2131230822;
        public static final int cropImageView = 2131230823;
        /**
         * The crop_image_menu_ names form a run of six consecutive values, 2131230824 to
         * 2131230829. cropImageView sorts just before them because 'I' has a lower character code
         * than '_'.
         */
        public static final int crop_image_menu_crop = 2131230824;
        public static final int crop_image_menu_flip = 2131230825;
        public static final int crop_image_menu_flip_horizontally = 2131230826;
        public static final int crop_image_menu_flip_vertically = 2131230827;
        public static final int crop_image_menu_rotate_left = 2131230828;
        public static final int crop_image_menu_rotate_right = 2131230829;
        public static final int custom = 2131230830;
        public static final int customBottomSlidingMenu = 2131230831;
        public static final int customGroupMembersHorizontalScrollView = 2131230832;
        public static final int customPanel = 2131230833;
        public static final int customRefreshButton = 2131230834;
        public static final int customTimeSections = 2131230835;
        public static final int custom_marker_view = 2131230836;
        public static final int dark = 2131230837;
        public static final int dataContainer = 2131230838;
        public static final int date = 2131230839;
        public static final int deactivateAccount = 2131230840;
        public static final int decor_content_parent = 2131230841;
        public static final int default_activity_button = 2131230842;
        public static final int delete = 2131230843;
        public static final int deleteIcon = 2131230844;
        public static final int deleteLabel = 2131230845;
        public static final int description = 2131230846;
        public static final int design_bottom_sheet = 2131230847;
        public static final int design_menu_item_action_area = 2131230848;
        public static final int design_menu_item_action_area_stub = 2131230849;
        public static final int design_menu_item_text = 2131230850;
        public static final int design_navigation_view = 2131230851;
        public static final int detailsMap = 2131230852;
        public static final int dialogView = 2131230853;
        public static final int disableHome = 2131230854;
        public static final int distance = 2131230855;
        public static final int done = 2131230856;
        public static final int dontAllow = 2131230857;
        public static final int drag = 2131230858;
        public static final int drawerLayout = 2131230859;
        public static final int edit = 2131230860;
        public static final int edit_query = 2131230861;
        public static final int email = 2131230862;
        public static final int emptySpaceLayout = 2131230863;
        public static final int enableBatteryAlert = 2131230864;
        public static final int end = 2131230865;
        public static final int endTime = 2131230866;
        public static final int end_padder = 2131230867;
        public static final int enterAlways = 2131230868;
        public static final int enterAlwaysCollapsed = 2131230869;
        public static final int exitUntilCollapsed = 2131230870;
        public static final int expand_activities_button = 2131230871;
        public static final int expanded_menu = 2131230872;
        public static final int featuresLayout = 2131230873;
        public static final int feeds = 2131230874;
        public static final int feedsIcon = 2131230875;
        public static final int feedsLayout = 2131230876;
        public static final int feedsRecyclerView = 2131230877;
        public static final int fill = 2131230878;
        public static final int fill_horizontal = 2131230879;
        public static final int fill_vertical = 2131230880;
        public static final int fitCenter = 2131230881;
        public static final int fixed = 2131230882;
        public static final int flag = 2131230883;
        public static final int footer = 2131230884;
        public static final int footerLayout = 2131230885;
        public static final int forever = 2131230886;
        public static final int fragmentContainer = 2131230887;
        public static final int fromDate = 2131230888;
        public static final int fromDateLabel = 2131230889;
        public static final int fullname = 2131230890;
        public static final int getDirections = 2131230891;
        public static final int ghost_view = 2131230892;
        public static final int gotIt = 2131230893;
        public static final int groupIcon = 2131230894;
        public static final int groupMembersCount = 2131230895;
        public static final int groupMembersLayout = 2131230896;
        public static final int groupMembersScrollView = 2131230897;
        public static final int groupName = 2131230898;
        public static final int groupNameTextView = 2131230899;
        public static final int groups = 2131230900;
        public static final int groupsIcon = 2131230901;
        public static final int groupsRecyclerView = 2131230902;
        public static final int handlerLayout = 2131230903;
        public static final int header = 2131230904;
        public static final int home = 2131230905;
        public static final int homeAsUp = 2131230906;
        public static final int human = 2131230907;
        public static final int hybrid = 2131230908;
        public static final int icon = 2131230909;
        public static final int icon_group = 2131230910;
        public static final int icon_only = 2131230911;
        public static final int ifRoom = 2131230912;
        public static final int image = 2131230913;
        public static final int info = 2131230914;
        public static final int invitationCode = 2131230915;
        public static final int isAdmin = 2131230916;
        public static final int italic = 2131230917;
        public static final int item_touch_helper_previous_elevation = 2131230918;
        public static final int joinGrp = 2131230919;
        public static final int largeLabel = 2131230920;
        public static final int lastUpdated = 2131230921;
        public static final int leavesSwitch = 2131230922;
        public static final int left = 2131230923;
        public static final int leftIcon = 2131230924;
        public static final int leftLayout = 2131230925;
        public static final int leftTime = 2131230926;
        public static final int light = 2131230927;
        public static final int line1 = 2131230928;
        /**
         * A digit inside a name says nothing about its value: line3 is 2131230929, one above
         * line1, because the two names are adjacent in sort order.
         */
        public static final int line3 = 2131230929;
        public static final int listMode = 2131230930;
        public static final int list_item = 2131230931;
        public static final int loadingLayout = 2131230932;
        public static final int locationIcon = 2131230933;
        public static final int locationName = 2131230934;
        public static final int locationSharingSwitch = 2131230935;
        public static final int locationSwitch = 2131230936;
        public static final int login = 2131230937;
        public static final int map = 2131230938;
        public static final int mapView = 2131230939;
        public static final int masked = 2131230940;
        public static final int media_actions = 2131230941;
        public static final int menuIcon = 2131230942;
        public static final int message = 2131230943;
        public static final int messageLayout = 2131230944;
        public static final int middle = 2131230945;
        public static final int mini = 2131230946;
        public static final int mirror = 2131230947;
        public static final int mode = 2131230948;
        public static final int multiply = 2131230949;
        public static final int myLinearLayout = 2131230950;
        public static final int myLocationButton = 2131230951;
        public static final int name = 2131230952;
        public static final int navView = 2131230953;
        public static final int navigation_header_container = 2131230954;
        public static final int never = 2131230955;
        public static final int noFeedsLayout = 2131230956;
        public static final int noGroupsLayout = 2131230957;
        public static final int noMembersLayout = 2131230958;
        public static final int noMessagesLayout = 2131230959;
        public static final int noPlacesLayout = 2131230960;
        public static final int none = 2131230961;
        public static final int normal = 2131230962;
        public static final int notification_background = 2131230963;
        public static final int notification_main_column = 2131230964;
        public static final int notification_main_column_container = 2131230965;
        public static final int now = 2131230966;
        public static final int number = 2131230967;
        public static final int off = 2131230968;
        public static final int on = 2131230969;
        public static final int onTouch = 2131230970;
        public static final int originalToolbarIcons = 2131230971;
        public static final int oval = 2131230972;
        public static final int packed = 2131230973;
        public static final int pageTitle = 2131230974;
        public static final int parallax = 2131230975;
        public static final int parent = 2131230976;
        public static final int parentLayout = 2131230977;
        /**
         * parentLayoutU follows parentLayout because a name that is a prefix of another sorts
         * first. It is one above, 2131230978 against 2131230977.
         */
        public static final int parentLayoutU = 2131230978;
        public static final int parentPanel = 2131230979;
        public static final int parent_matrix = 2131230980;
        public static final int phoneNumber = 2131230981;
        public static final int phoneNumberCode = 2131230982;
        public static final int pin = 2131230983;
        public static final int pinview = 2131230984;
        public static final int placeName = 2131230985;
        public static final int placeUsersLabel = 2131230986;
        /**
         * place_autocomplete_ names come after placeName and placeUsersLabel because uppercase
         * letters have lower character codes than '_'. They fill eight consecutive values,
         * 2131230987 to 2131230994.
         */
        public static final int place_autocomplete_clear_button = 2131230987;
        public static final int place_autocomplete_powered_by_google = 2131230988;
        public static final int place_autocomplete_prediction_primary_text = 2131230989;
        public static final int place_autocomplete_prediction_secondary_text = 2131230990;
        public static final int place_autocomplete_progress = 2131230991;
        public static final int place_autocomplete_search_button = 2131230992;
        public static final int place_autocomplete_search_input = 2131230993;
        public static final int place_autocomplete_separator = 2131230994;
        public static final int places = 2131230995;
        public static final int placesIcon = 2131230996;
        public static final int preferences = 2131230997;
        public static final int privacyPolicyText = 2131230998;
        public static final int privilege = 2131230999;
        /**
         * The value 2131231000 is reached purely by position: 280 names come before proceed, and
         * 2131230720 + 280 = 2131231000.
         */
        public static final int proceed = 2131231000;
        public static final int profile = 2131231001;
        public static final int profilePicture = 2131231002;
        public static final int profilePictureLayout = 2131231003;
        public static final int progress_circular = 2131231004;
        public static final int progress_horizontal = 2131231005;
        public static final int radio = 2131231006;
        public static final int radioGroup = 2131231007;
        public static final int rectangle = 2131231008;
        public static final int recyclerView = 2131231009;
        public static final int refreshIcon = 2131231010;
        public static final int repeat = 2131231011;
        public static final int report = 2131231012;
        public static final int reportIcon = 2131231013;
        public static final int resend = 2131231014;
        public static final int right = 2131231015;
        public static final int right_icon = 2131231016;
        public static final int right_side = 2131231017;
        public static final int roundedImage = 2131231018;
        public static final int satellite = 2131231019;
        public static final int save = 2131231020;
        public static final int save_image_matrix = 2131231021;
        public static final int save_non_transition_alpha = 2131231022;
        /**
         * save_scale_type is 2131231023. It closes the run of save_ names that starts with save at
         * 2131231020, four names on consecutive values.
         */
        public static final int save_scale_type = 2131231023;
        public static final int screen = 2131231024;
        public static final int scroll = 2131231025;
        public static final int scrollIndicatorDown = 2131231026;
        public static final int scrollIndicatorUp = 2131231027;
        public static final int scrollView = 2131231028;
        public static final int scrollable = 2131231029;
        public static final int search = 2131231030;
        public static final int search_badge = 2131231031;
        public static final int search_bar = 2131231032;
        public static final int search_button = 2131231033;
        public static final int search_close_btn = 2131231034;
        public static final int search_edit_frame = 2131231035;
        public static final int search_go_btn = 2131231036;
        public static final int search_mag_icon = 2131231037;
        public static final int search_plate = 2131231038;
        public static final int search_src_text = 2131231039;
        public static final int search_voice_btn = 2131231040;
        public static final int seekBar = 2131231041;
        public static final int select_dialog_listview = 2131231042;
        public static final int selectedBackground = 2131231043;
        public static final int send = 2131231044;
        public static final int sendCode = 2131231045;
        public static final int sendMessageLayout = 2131231046;
        /**
         * seperator is used exactly as spelled. Any reference must match this spelling, since Java
         * resolves the field by exact name.
         */
        public static final int seperator = 2131231047;
        public static final int settings = 2131231048;
        public static final int shortcut = 2131231049;
        public static final int showCustom = 2131231050;
        public static final int showHome = 2131231051;
        public static final int showTitle = 2131231052;
        public static final int signOut = 2131231053;
        public static final int skip = 2131231054;
        public static final int smallLabel = 2131231055;
        public static final int smiley = 2131231056;
        public static final int smsVerificationCounter = 2131231057;
        public static final int snackbar_action = 2131231058;
        public static final int snackbar_text = 2131231059;
        public static final int snap = 2131231060;
        public static final int spacer = 2131231061;
        public static final int speed = 2131231062;
        public static final int speedLimit = 2131231063;
        public static final int speedLimitSwitch = 2131231064;
        public static final int speedometer = 2131231065;
        public static final int speedometerLayout = 2131231066;
        public static final int split_action_bar = 2131231067;
        public static final int spread = 2131231068;
        public static final int spread_inside = 2131231069;
        public static final int src_atop = 2131231070;
        public static final int src_in = 2131231071;
        /**
         * src_atop, src_in and src_over come after spread_inside because "sr" sorts after "sp".
         * They take 2131231070 to 2131231072.
         */
        public static final int src_over = 2131231072;
        public static final int standard = 2131231073;
        public static final int starsBackground = 2131231074;
        public static final int start = 2131231075;
        public static final int startBar = 2131231076;
        public static final int startEndIcon = 2131231077;
        public static final int startTime = 2131231078;
        public static final int status = 2131231079;
        public static final int statusButton = 2131231080;
        public static final int statusIcon = 2131231081;
        public static final int statusView = 2131231082;
        public static final int status_bar_latest_event_content = 2131231083;
        public static final int submenuarrow = 2131231084;
        public static final int submit = 2131231085;
        public static final int submit_area = 2131231086;
        public static final int swiperefresh = 2131231087;
        public static final int switchesLayout = 2131231088;
        public static final int tabMode = 2131231089;
        public static final int takePhoto = 2131231090;
        public static final int terrain = 2131231091;
        public static final int text = 2131231092;
        public static final int text2 = 2131231093;
        public static final int textSpacerNoButtons = 2131231094;
        public static final int textSpacerNoTitle = 2131231095;
        public static final int textView3 = 2131231096;
        public static final int textView4 = 2131231097;
        /**
         * textView3, textView4 and textView9 take consecutive values 2131231096 to 2131231098; the
         * digit suffix does not enter into the value.
         */
        public static final int textView9 = 2131231098;
        /**
         * text_input_password_toggle sorts after textView9 and before textinput_counter because
         * '_' has a character code between 'V' and 'i'.
         */
        public static final int text_input_password_toggle = 2131231099;
        public static final int textinput_counter = 2131231100;
        public static final int textinput_error = 2131231101;
        public static final int time = 2131231102;
        public static final int timeAgo = 2131231103;
        public static final int timeRulerRecyclerView = 2131231104;
        public static final int title = 2131231105;
        public static final int titleDividerNoCustom = 2131231106;
        public static final int title_template = 2131231107;
        public static final int toDate = 2131231108;
        public static final int toDateLabel = 2131231109;
        public static final int toggleButton = 2131231110;
        public static final int toolbar = 2131231111;
        public static final int top = 2131231112;
        public static final int topBarsLayout = 2131231113;
        public static final int topPanel = 2131231114;
        public static final int topSpeed = 2131231115;
        public static final int touch_outside = 2131231116;
        public static final int transition_current_scene = 2131231117;
        public static final int transition_layout_save = 2131231118;
        public static final int transition_position = 2131231119;
        public static final int transition_scene_layoutid_cache = 2131231120;
        public static final int transition_transform = 2131231121;
        public static final int tripDate = 2131231122;
        public static final int tripName = 2131231123;
        public static final int tripTime = 2131231124;
        public static final int tripTotalTime = 2131231125;
        public static final int typeSomethingCuteText = 2131231126;
        public static final int uniform = 2131231127;
        public static final int up = 2131231128;
        public static final int useLogo = 2131231129;
        public static final int userDetails = 2131231130;
        public static final int userDetailsCell = 2131231131;
        public static final int userInfoLayout = 2131231132;
        public static final int userName = 2131231133;
        /**
         * userName and username differ only in case. Java treats them as different fields, and
         * their values differ by one, 2131231133 and 2131231134, so a case slip in a reference
         * still compiles but reads the other value.
         */
        public static final int username = 2131231134;
        public static final int viewPager = 2131231135;
        public static final int viewPagerCountDots = 2131231136;
        public static final int view_offset_helper = 2131231137;
        public static final int visibilitySwitch = 2131231138;
        public static final int visible = 2131231139;
        public static final int webview = 2131231140;
        public static final int wide = 2131231141;
        public static final int withText = 2131231142;
        public static final int wrap = 2131231143;
        /**
         * Highest value and last name: 2131230720 + 424 = 2131231144, which confirms 425 constants
         * with no gaps or repeats. It is still 16252503 below Integer.MAX_VALUE, so adding one to
         * any value here cannot overflow an int.
         */
        public static final int wrap_content = 2131231144;
    }
}
