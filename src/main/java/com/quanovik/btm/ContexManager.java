/*
 * Shows the preference screen defined in XML and reads the boolean "Tablet" extra from the
 * starting intent. When it is false, the ScreenOrientation and Sh8mode checkboxes are disabled and
 * unchecked, so those options stay off.
 */
package com.quanovik.btm;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

public class ContexManager extends PreferenceActivity 
{
	private boolean tablet;

    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    
        addPreferencesFromResource(R.xml.preferences);
        
        Bundle bundle = this.getIntent().getExtras(); 

        tablet = bundle.getBoolean("Tablet");
        
        if(tablet == false)
        {
            CheckBoxPreference chb = (CheckBoxPreference) findPreference("ScreenOrientation");
            
            chb.setEnabled(false);
            
            // Unchecking a preference through code stores the new value as well, so the option is
            // off even though the user cannot change it.
            chb.setChecked(false);

            CheckBoxPreference chb1 = (CheckBoxPreference) findPreference("Sh8mode");
        
            chb1.setEnabled(false);
        
            chb1.setChecked(false);
        }
    } 
}
