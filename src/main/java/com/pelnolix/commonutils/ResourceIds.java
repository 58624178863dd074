package com.pelnolix.commonutils;

public final class ResourceIds {

    public static final class ProgressIds {
        // raw resource id
        public static final int loading;

        static {
            // Literal id, not an R reference; keep in step if resource ids regenerate.
            loading = 2130903108;
        }
    }

}
