/*
 * Holds integer resource identifiers as static constants, grouped under a nested class for
 * dimension values, so other code can refer to each by name instead of by raw number. Nothing is
 * computed: every value is a fixed literal.
 */
package androidx.browser;

public final class BrowserResourceIds {

    // Dimension resource ids
    public static final class DimensionResourceIds {
        /**
         * Declared as blank finals and set in the static block below, so unlike the
         * literal-initialised fields these two are not compile-time constants, and other classes
         * read them at run time instead of having the number copied in when compiled.
         */
        public static final int browser_actions_context_menu_max_width;
        public static final int browser_actions_context_menu_min_padding;

        /**
         * Initialised with literals, these are compile-time constants, so classes that use them
         * embed the number itself, and changing one here reaches those classes only after they are
         * recompiled.
         */
        public static final int compat_button_inset_horizontal_material = 2131099767;
        public static final int compat_button_inset_vertical_material = 2131099768;
        public static final int compat_button_padding_horizontal_material = 2131099769;
        public static final int compat_button_padding_vertical_material = 2131099770;
        public static final int compat_control_corner_material = 2131099771;

        public static final int compat_notification_large_icon_max_height = 2131099772;
        public static final int compat_notification_large_icon_max_width = 2131099773;

        /**
         * The notification ids from here to the end run consecutively without gaps, one per field
         * in declaration order.
         */
        public static final int notification_action_icon_size = 2131100391;
        public static final int notification_action_text_size = 2131100392;

        public static final int notification_big_circle_margin = 2131100393;
        public static final int notification_content_margin_start = 2131100394;
        public static final int notification_large_icon_height = 2131100395;
        public static final int notification_large_icon_width = 2131100396;
        public static final int notification_main_column_padding_top = 2131100397;

        public static final int notification_media_narrow_margin = 2131100398;

        public static final int notification_right_icon_size = 2131100399;
        public static final int notification_right_side_padding_top = 2131100400;

        public static final int notification_small_icon_background_padding = 2131100401;
        public static final int notification_small_icon_size_as_large = 2131100402;

        public static final int notification_subtext_size = 2131100403;
        public static final int notification_top_pad = 2131100404;
        public static final int notification_top_pad_large_text = 2131100405;

        static {
            // Runs once when the nested class is initialised, before either field can be read;
            // each blank final must be assigned exactly once here or the class does not compile.
            browser_actions_context_menu_max_width = 2131099737;
            browser_actions_context_menu_min_padding = 2131099738;
        }
    }
}
