package net.norrorio.advancedimageview;

public final class R {
    public static final class attr {
        public static final int allowViewBoundsToGrow=0x7f01005f;
        public static final int autoMatrix=0x7f010060;
    }
    public static final class id {
        public static final int center=0x7f0e0014;
        public static final int centerCrop=0x7f0e0015;
        public static final int centerInside=0x7f0e0016;
        public static final int exact=0x7f0e0017;
        public static final int exactHeight=0x7f0e0018;
        public static final int exactWidth=0x7f0e0019;
        public static final int fill=0x7f0e001a;
        public static final int fit=0x7f0e001b;
        public static final int fitCenter=0x7f0e001c;
        public static final int fitEnd=0x7f0e001d;
        public static final int fitHeight=0x7f0e001e;
        public static final int fitStart=0x7f0e001f;
        public static final int fitWidth=0x7f0e0020;
        public static final int fitXY=0x7f0e0021;
        public static final int gravitateBottom=0x7f0e0022;
        public static final int gravitateCenter=0x7f0e0023;
        public static final int gravitateCenterX=0x7f0e0024;
        public static final int gravitateCenterY=0x7f0e0025;
        public static final int gravitateEnd=0x7f0e0026;
        public static final int gravitateLeft=0x7f0e0027;
        public static final int gravitateRight=0x7f0e0028;
        public static final int gravitateStart=0x7f0e0029;
        public static final int gravitateTop=0x7f0e002a;
        public static final int matchBounds=0x7f0e002b;
        public static final int matrix=0x7f0e002c;
        public static final int none=0x7f0e002d;
        public static final int overlapHeight=0x7f0e002e;
        public static final int overlapWidth=0x7f0e002f;
    }
    public static final class styleable {
        public static final int[] AdvancedImageView = {
            0x7f01005f, 0x7f010060
        };
        public static final int AdvancedImageView_allowViewBoundsToGrow=0;
        public static final int AdvancedImageView_autoMatrix=1;
    };
}
