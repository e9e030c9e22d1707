/*
 * An ImageButton that also keeps a text label, set from the MeButton text attribute in XML or
 * through setText; each change requests a new layout and a redraw.
 */
package com.fenvotra.mobileeconomist;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class MeButton extends ImageButton { 
	private String label; 

	public MeButton(Context context) { 
		super(context); 
	} 

	public MeButton(Context c, AttributeSet attrs) { 
		super(c, attrs); 

		TypedArray meButton = c.obtainStyledAttributes(attrs, MeButtonAttrs.MeButton); 
		String s = meButton.getString(MeButtonAttrs.MeButton_text); 
		meButton.recycle();

		// When the attribute is missing, label stays null.
		if (s != null) setText(s); 
	} 

	public String getLabel() { 
		return this.label; 
	} 

	public void setText(int id) { 
		this.label = getResources().getString(id); 

		requestLayout(); 
		invalidate(); 
	} 

	public void setText(String s) { 
		this.label = s; 

		requestLayout(); 
		invalidate(); 
	} 
}
