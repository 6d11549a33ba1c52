package me.dm7.barcodescanner.core;

/**
 * Auto-generated R file
 */
public final class R {

    public static final class id {
        public final static int camera_preview = 0x7f0c0073;

        public final static int view_finder_view = 0x7f0c0074;
    }

    public static final class layout {
        public final static int merge_camera_preview_view_finder = 0x7f03001f;
    }

    public static final class color {
        public final static int viewfinder_border;

        public final static int viewfinder_laser;

        public final static int viewfinder_mask;

        static {
            viewfinder_border = 0x7f080061;
            viewfinder_laser = 0x7f080062;
            viewfinder_mask = 0x7f080063;
        }
    }

    public static final class integer {
        public final static int viewfinder_border_length;

        public final static int viewfinder_border_width;

        static {
            viewfinder_border_length = 0x7f0b0000;
            viewfinder_border_width = 0x7f0b0001;
        }
    }

}
