package com.dralario.crates.util;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * MiniMessage through adventure, written back as a legacy section string with hex colours in the
 * §x§R§R§G§G§B§B form. Only referenced by {@link Text} after its adventure probe passes.
 */
public final class MiniBridge {

    private MiniBridge() {}

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character('\u00a7').hexColors().useUnusualXRepeatedCharacterHexFormat().build();

    public static String toLegacy(String input) {
        return LEGACY.serialize(MiniMessage.miniMessage().deserialize(input));
    }
}
