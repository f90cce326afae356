package com.zaltaNor.widgetBluetoothDiscoverable;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_logo=0x7f020000;
        public static final int bt_desligado=0x7f020001;
        public static final int bt_detectavel=0x7f020002;
        public static final int bt_ligado=0x7f020003;
    }
    public static final class id {
        public static final int desligado=0x7f060000;
        public static final int detectavel=0x7f060001;
        public static final int ligado=0x7f060002;
    }
    public static final class layout {
        public static final int mainwidget=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
    public static final class xml {
        public static final int widget=0x7f040000;
    }
}
