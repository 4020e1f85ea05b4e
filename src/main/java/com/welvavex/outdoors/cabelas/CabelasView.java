package com.welvavex.outdoors.cabelas;

import android.content.Context;
import android.util.AttributeSet;

import com.welvavex.mobile.android.WelvavexAndroidView;

/**
 * Super class for views that can use the application data.
 */
public class CabelasView extends WelvavexAndroidView {

	public CabelasView(Context context) {
		super(context);
	}

	public CabelasView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Return a reference to the application
	 * 
	 * This is a convenience method.  It is identical to calling
	 * ((CabelasApplication)getBaseActivity().getApplication()); but it is
	 * less error prone as it doesn't require casts in each of the classes
	 * that need the app. 
	 */
	protected final CabelasApplication getCabelasApplication() {
		// Goes through the base activity because the application object is reached from an
		// Activity.
		return (CabelasApplication) getBaseActivity().getApplication();
	}

	/**
	 * Perform a reverse-mapping of the animal type ID to the animal type name, the way it is shown to the user, on the spinner choice
	 **/
	public String getAnimalNameFromEnum(String animalTypeEnum) {
		// Reverse of the activity's lookup over the same parallel arrays.
		CharSequence animalNameStrings[] = getResources().getTextArray(R.array.animal_type_strings);
		CharSequence animalTypeEnums[] = getResources().getTextArray(R.array.animal_type_enum);
		
		// Null, empty or unmatched input returns the first display name.
		String animalName = (String)(animalNameStrings[0]); /* set to default value */
		if ((animalTypeEnum == null) || (animalTypeEnum.length() == 0)) {
			return animalName;
		}
		for (int i=0; i < animalTypeEnums.length; i++) {
			if (!animalTypeEnums[i].equals(animalTypeEnum))
				continue;
			animalName = (String)(animalNameStrings[i]);
			break;
		}
		return animalName;
	}
}
