package lt.lanlelin.protegus_gator.objects.simplejsonobjects;

import json.JsonField;

public class TranslationResult {
    @JsonField("success")
    private boolean success;
    /**
     * Holds both a single "translation" and a plural "translations" string.
     */
    @JsonField("translation")
    private String translation;
    @JsonField("translations")
    private String translations;

    public boolean isSuccess() {
        return success;
    }

    public String getTranslation() {
        return translation;
    }

    public String getTranslations() {
        return translations;
    }
}
