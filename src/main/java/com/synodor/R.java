package com.synodor;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int back=0x7f020000;
        public static final int camera_focusing=0x7f020001;
        public static final int hidehint=0x7f020002;
        public static final int loading=0x7f020003;
        public static final int more=0x7f020004;
        public static final int photo_selector=0x7f020005;
        public static final int pics=0x7f020006;
        public static final int retake=0x7f020007;
        public static final int takephoto=0x7f020008;
        public static final int takephoto_1=0x7f020009;
        public static final int takephoto_2=0x7f02000a;
        public static final int takephotodown=0x7f02000b;
        public static final int upload=0x7f02000c;
        public static final int upload_1=0x7f02000d;
        public static final int upload_2=0x7f02000e;
        public static final int upload_selector=0x7f02000f;
        public static final int zlogo=0x7f020010;
    }
    public static final class id {
        public static final int about=0x7f08000d;
        public static final int action_settings=0x7f08000e;
        public static final int backButton=0x7f08000c;
        public static final int displayImage=0x7f080002;
        public static final int focus_rectangle=0x7f080005;
        public static final int frameLayout1=0x7f080000;
        public static final int gallery1=0x7f080007;
        public static final int locateImage=0x7f080004;
        public static final int photoView=0x7f080001;
        public static final int progressBar1=0x7f080006;
        public static final int resultImage=0x7f080003;
        public static final int retakebutton=0x7f08000b;
        public static final int takePhotoButton=0x7f080008;
        public static final int uploadPhotoButton=0x7f080009;
        public static final int uploadbutton=0x7f08000a;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int activity_photo=0x7f030001;
    }
    public static final class menu {
        public static final int display=0x7f070000;
        public static final int main=0x7f070001;
        public static final int photo=0x7f070002;
    }
    public static final class string {
        public static final int action_settings=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int hello_world=0x7f050002;
        public static final int title_activity_display=0x7f050004;
        public static final int title_activity_photo=0x7f050003;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
    public static final class styleable {
        /** Attribute that should be supported by all galleries.
     */
        public static final int[] Gallery = {
            0x0101004c
        };
        /**
          <p>This symbol is the offset where the {@link android.R.attr#galleryItemBackground}
          attribute's value can be found in the {@link #Gallery} array.


          <p>Must be a reference to another resource, in the form "<code>@[+][package:]type:name</code>"
          or to a theme attribute in the form "<code>?[package:][type:]name</code>".


          @attr name android:galleryItemBackground
        */
        public static final int Gallery_android_galleryItemBackground = 0;
    }
}
