package stream.jhbae.jh;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int bg = 2130771968;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2130837504;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_JH = 2130903040;
    }
}
