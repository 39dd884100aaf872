package lt.lanlelin.protegus_gator.objects.simplejsonobjects;

import com.google.gson.annotations.SerializedName;

/**
 * Holds a translation reply. Gson fills the success flag, the single translation and the plural
 * translations, which stay one undecoded string, from their SerializedName keys.
 */
public class TranslationResult {
    @SerializedName("success")
    private boolean success;
    @SerializedName("translation")
    private String translation;
    @SerializedName("translations")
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
