/*
 * Shows the quick guide menu from a preference resource and opens guide pages from it. onCreate
 * first picks a local HTML asset from DownloadPlayer.deviceName and the default locale's language.
 * It then wires three entries that start QuickguideActivity with that asset plus a section anchor.
 * The listeners read guideUrl only when clicked, so it is already settled by then. The customer
 * entry opens a service-info dialog only for Korean and is taken off the screen for every other
 * language.
 */
package com.gardenor.aw1;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.Locale;

public class Quick_guide extends PreferenceActivity implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

	PreferenceScreen guideButtonPref;
	PreferenceScreen wifiGuidePref;
	PreferenceScreen memoryGuidePref;
	PreferenceScreen customerPref;
	PreferenceScreen quickGuidePref;

	private Context appContext;
	
	private WebView webView = null;
	private String guideUrl = null;

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return false;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		return false;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = this;
        
    	// English is the fallback, and the branches below replace it only for the listed device
    	// and language pairs. For example, device GARDENOR-AQ2 with language ja keeps this page,
    	// since ja is checked only in the last branch.
    	guideUrl = "file:///android_asset/guide_en.htm";

		String app_language = Locale.getDefault().getLanguage();
		// deviceName must be non-null, as equals is called on it; any name other than the two
		// checked here takes the last branch.
		if (DownloadPlayer.deviceName.equals("GARDENOR-AW2"))
		{
			// only the Korean guide has a device-specific page
			if (app_language.equals("ko"))
				guideUrl = "file:///android_asset/guide_ko_aw2.htm";
		}
		else if (DownloadPlayer.deviceName.equals("GARDENOR-AQ2"))
		{
			if (app_language.equals("ko"))
				guideUrl = "file:///android_asset/guide_ko_aq2.htm";
		}
		else
		{
			// Only ja and ko have their own pages here; zh, en, ru and any other language code all
			// end on the English page.
			if (app_language.equals("ja"))
				guideUrl = "file:///android_asset/guide_ja.htm";
			else if (app_language.equals("ko"))
				guideUrl = "file:///android_asset/guide_ko.htm";
			else if (app_language.equals("zh"))
				guideUrl = "file:///android_asset/guide_en.htm";
			else if (app_language.equals("en"))
				guideUrl = "file:///android_asset/guide_en.htm";
			else if (app_language.equals("ru"))
				guideUrl = "file:///android_asset/guide_en.htm";
			else
			{
				guideUrl = "file:///android_asset/guide_en.htm";
			}
		}

        // Must run before the findPreference calls below, which return null for keys not yet
        // loaded and would make the listener setup throw.
        addPreferencesFromResource(R.layout.quickguide);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        guideButtonPref = (PreferenceScreen) findPreference("pref_key_guide_button");
        guideButtonPref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {				
                  	@Override
                    public boolean onPreferenceClick(Preference preference) {
                		final Intent intent = new Intent(getApplicationContext(),QuickguideActivity.class);
                        intent.setData(Uri.parse(guideUrl + "#guide10"));
                        Log.d("mURL", "mURL=========================" + guideUrl);
                		startActivity(intent);

                        // false leaves the click unmarked as handled, so the framework's default
                        // handling for the entry still runs after the activity starts.
                        return false;
                    }

                });
        
        wifiGuidePref = (PreferenceScreen) findPreference("pref_key_guide_wifi");
        wifiGuidePref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {				
                  	@Override
					public boolean onPreferenceClick(Preference preference) {
                		final Intent intent = new Intent(getApplicationContext(),QuickguideActivity.class);
                        intent.setData(Uri.parse(guideUrl + "#guide20"));
                        Log.d("mURL", "mURL=========================" + guideUrl);
                		startActivity(intent);

                        return false;
                    }

                });
        
        memoryGuidePref = (PreferenceScreen) findPreference("pref_key_guide_memory");
        memoryGuidePref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
					public boolean onPreferenceClick(Preference preference) {
                	final Intent intent = new Intent(getApplicationContext(),QuickguideActivity.class);
                    intent.setData(Uri.parse(guideUrl + "#guide30"));
                    Log.d("mURL", "mURL=========================" + guideUrl);
            		startActivity(intent);
                	
                        return false;
                    }
                });

       
        quickGuidePref = (PreferenceScreen) findPreference("pref_key_quick_guide");
        
        customerPref = (PreferenceScreen) findPreference("pref_key_guide_customer");
        // Tests the language, not the chosen page, so the entry is also kept on a GARDENOR-AW2 or
        // GARDENOR-AQ2 device set to Korean.
        if (app_language.equals("ko"))
        {
	        customerPref
            .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	            @Override
	            public boolean onPreferenceClick(Preference preference) {
	                Context context = Quick_guide.this;
	                LinearLayout linearLayout;
	
	                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                // With a non-null root, inflate attaches the layout and returns that root;
	                // with null it returns the layout's own top view, and the cast below needs a
	                // LinearLayout either way.
	                View layout = inflater.inflate(R.layout.service_info, (ViewGroup) findViewById(R.id.layout_root));
	
	                linearLayout = (LinearLayout)layout;
	                AlertDialog.Builder aDialog = new AlertDialog.Builder(context);
	                aDialog.setTitle(R.string.service_info);
	                aDialog.setView(linearLayout);
	                aDialog.setCancelable(false);
	                aDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    }
	                });
	                AlertDialog ad = aDialog.create();
	                ad.show();
	
	                return false;
	            }
        	});
        }
        else
        {
        	// removePreference only takes out a direct child, so customerPref must sit directly
        	// under the pref_key_quick_guide screen to disappear.
        	quickGuidePref.removePreference(customerPref);
        }
        

    }


}
