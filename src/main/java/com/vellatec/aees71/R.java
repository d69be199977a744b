package com.vellatec.aees71;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int vellatec_symbol = 0x7f050079;

        public static int vellatec_wordmark = 0x7f05007a;
    }

    public static final class raw {
        private raw() {}

        public static int libarm = 0x7f0b0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0c0001;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0d0000;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f0f0001;
    }
}
