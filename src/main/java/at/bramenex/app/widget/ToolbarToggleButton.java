/*
 * ToggleButton drawn in an icon font taken from the app's assets/fonts folder. The XML
 * constructors read the file name from the font attribute and fall back to a fixed file; the
 * one-argument constructor uses that fixed file directly.
 */
package at.bramenex.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import at.bramenex.app.R;

public class ToolbarToggleButton extends ToggleButton {

	public ToolbarToggleButton(Context context) {
		super(context);
		final Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf");
		setTypeface(font);
	}

	public ToolbarToggleButton (Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
    
    public ToolbarToggleButton (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
    
    private void init(Context context, AttributeSet attrs) {
        // The font attribute names a font file under assets/fonts/.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ToolbarButton);
        String font = a.getString(R.styleable.ToolbarButton_font);
        if( font == null ) {
        	font = "fontawesome-webfont.ttf";
        }
        // Loads the font from assets/fonts/ plus the chosen file name, the same folder the
        // one-argument constructor uses.
        final Typeface iconFont = Typeface.createFromAsset(context.getAssets(), "fonts/" + font);
        setTypeface(iconFont);
        // Recycled only after the attribute has been read.
        a.recycle();
    }
    
}
