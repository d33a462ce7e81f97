package io.agora.base.internal;

import java.util.Arrays;
import java.util.List;

public final class BuildConfig {
    private BuildConfig() {
        throw new IllegalStateException("Utility class");
    }

    public static final List<String> so_list = Arrays.asList(
        new String[0]
    );
}
