/*
 * Re-exports resource ids from the app's R under short nested classes, so the level code reaches
 * the app's layouts, strings, drawables and ids through one class. Each field copies one id and
 * keeps its resource name unchanged.
 */
package com.ralnetia.lib;

import com.ralnetia.horizonlevel.R;

/**
 * The app's resources that the level code uses, each under its name in the app's R.
 */
public final class LibResources {
    /**
     * Private constructor, because only the nested constant holders are meant to be used.
     */
    private LibResources() {
    }

    public static final class Strings {
        /**
         * A field here and the string it names in the app's resources share one name, so renaming
         * a resource means renaming its field too.
         */
        public static final int app_name = R.string.app_name;
        public static final int persistent_notification_title = R.string.persistent_notification_title;
        public static final int persistent_notification_message = R.string.persistent_notification_message;
        public static final int shortcut_label_short_show = R.string.shortcut_label_short_show;
        public static final int shortcut_label_long_show = R.string.shortcut_label_long_show;
        public static final int shortcut_label_short_hide = R.string.shortcut_label_short_hide;
        public static final int shortcut_label_long_hide = R.string.shortcut_label_long_hide;
    }

    public static final class Layout {
        public static final int body = R.layout.body;
        public static final int system_window_decorators = R.layout.system_window_decorators;
    }

    public static final class Drawable {
        public static final int ic_stat = R.drawable.ic_stat;
        public static final int level_foreground = R.drawable.level_foreground;
        public static final int level_background = R.drawable.level_background;
    }

    public static final class Id {
        public static final int body = R.id.body;
        public static final int content = R.id.content;
    }
}
