/*
 * Offers a single-choice language dialog. Picking an entry applies its code through setLocale and
 * recreates the activity so its views reload with the new resources.
 */
package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class LanguageSelector {
    public static void showLanguageDialog(final AppCompatActivity activity) {
        String[] languages = {
                "", "English",
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Choose Languages");
        // Nothing is preselected (-1). Each branch applies its code and recreates the activity,
        // and the dialog is dismissed after any choice.
        builder.setSingleChoiceItems(languages, -1, (dialog, which) -> {
            if (which == 0) {
                String languageCode = "";
                setLocale(activity, languageCode);
                activity.recreate();
            } else if (which == 1) {
                String languageCode = "";
                setLocale(activity, languageCode);
                activity.recreate();
            }
            dialog.dismiss();
        });
        builder.create().show();
    }

    /**
     * Sets the JVM default locale, pushes a configuration holding only that locale into the
     * context's resources, and stores the code under "language" in the private "languageSettings"
     * preferences. apply() writes to disk asynchronously.
     */
    private static void setLocale(Context context, String languageCode) {
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        Resources resources = context.getResources();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        context.getSharedPreferences("languageSettings", Context.MODE_PRIVATE)
                .edit()
                .putString("language", languageCode)
                .apply();
    }
}
