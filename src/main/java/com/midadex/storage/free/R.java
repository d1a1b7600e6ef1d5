package com.midadex.storage.free;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class layout {
        public static final int imageviewer_main=0x7f030000;
        public static final int splash=0x7f030001;
        public static final int texteditor_main=0x7f030002;
        public static final int webviewer_main=0x7f030003;
    }
    public static final class id {
        public static final int editText=0x7f070002;
        public static final int scrollView=0x7f070000;
        public static final int touchImageView=0x7f070001;
        public static final int webView=0x7f070003;
    }
    public static final class string {
        public static final int ContentDescription=0x7f040001;
        public static final int ImageViewerTitle=0x7f040000;
        public static final int TextEditorTitle=0x7f04000b;
        public static final int WebViewerTitle=0x7f04000c;
        public static final int app_lib_name=0x7f040004;
        public static final int app_name=0x7f040003;
        public static final int fatal_error_msg=0x7f04000a;
        public static final int init_classes=0x7f040007;
        public static final int local_jars=0x7f040006;
        public static final int local_libs=0x7f040005;
        public static final int ministro_needed_msg=0x7f040009;
        public static final int ministro_not_found_msg=0x7f040008;
        public static final int repository=0x7f040002;
    }
    public static final class array {
        public static final int bundled_in_assets=0x7f050003;
        public static final int bundled_in_lib=0x7f050002;
        public static final int bundled_libs=0x7f050001;
        public static final int qt_libs=0x7f050004;
        public static final int qt_sources=0x7f050000;
    }
    public static final class style {

        public static final int app_theme=0x7f060000;
    }
}
