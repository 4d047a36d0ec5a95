package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TextOptionTest {

    @BeforeAll
    static void startCore() {
        if (ClientCore.instance == null)
            ClientCore.init();
    }

    @Test
    void showsTheLocalizedTextOnlyWhileTheSettingIsOn() {
        TextOption option = new TextOption("Speed", "Vitesse");
        BooleanSetting localized = ClientCore.instance.getSettings().useLocalizedText;
        localized.applyValue(false);
        assertEquals("Speed", option.getDisplayText());
        localized.applyValue(true);
        assertEquals("Vitesse", option.getDisplayText());
    }
}
