/*
 * Holds fixed integer IDs under resource-style names for view tags and items. LogReporter copies
 * three of them (view module, content package and element) into its own constants.
 */
package com.velbeno.gifshow.log;

public final class LogResources{

    /**
     * These are compile-time constants, so any code that reads them inlines the number, and
     * changing a value here takes effect only after that code is recompiled.
     */
    public static final class Id{

        public static final int item_touch_helper_previous_elevation = 2131755031;
        public static final int item_view_bind_data = 2131755032;
        public static final int item_view_position = 2131755033;

        public static final int tag_log_card_show_action = 2131755054;
        public static final int tag_log_content_package = 2131755055;
        public static final int tag_log_element = 2131755056;
        public static final int tag_log_forbidden_page_show = 2131755057;
        public static final int tag_log_index = 2131755058;
        public static final int tag_log_login_source = 2131755059;
        public static final int tag_log_module = 2131755060;
        public static final int tag_log_page_uri = 2131755061;
        public static final int tag_log_page_uri_params = 2131755062;
        public static final int tag_log_view_enable_card_show = 2131755063;
        public static final int tag_log_view_enable_sub_card_show = 2131755064;
        public static final int tag_log_view_module = 2131755065;
        public static final int tag_view_name = 2131755066;
    }
}
