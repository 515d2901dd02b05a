package com.jalvovio.android.apprating;

public final class R {
    private R() {
    }

    public static final class id {
        public static int ratingBar = 2131362852;
        public static int textView = 2131362982;

        private id() {
        }
    }

    public static final class layout {
        public static int app_rating_activity = 2131558430;

        private layout() {
        }
    }
}
