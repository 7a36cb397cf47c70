package cn.calnovo.ty;

public final class Manifest {

    public static final class permission {

        /**
         * Full permission name, prefixed with the app package cn.calnovo.ty.
         */
        public static final String JPUSH_MESSAGE = "cn.calnovo.ty.permission.JPUSH_MESSAGE";
    }
}
