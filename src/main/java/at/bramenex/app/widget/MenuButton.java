package at.bramenex.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.widget.Button;

import at.bramenex.app.R;

/**
 * Button whose text is an icon glyph, two spaces, then the label. The whole view uses the icon
 * font, and the label is switched back to the default typeface.
 */
public class MenuButton extends Button {

    private String mIconText;
    private String mFontName;
    private int    mColor;

    /**
     * This constructor skips init, so the icon text, font and color stay unset.
     */
    public MenuButton(Context context) {
        super(context);
    }

    public MenuButton (Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MenuButton (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MenuButton);
        // Index 1 is the icon text and index 0 is the font file name, in the order of
        // R.styleable.MenuButton.
        mIconText   = a.getString(1);
        mFontName   = a.getString(0);
        if( mFontName == null ) {
            mFontName   = "fontawesome-webfont.ttf";
        }
        // -1 means no icon color. Since -1 is also opaque white, white cannot be chosen as the
        // icon color.
        mColor      = a.getColor(2, -1);
        a.recycle();

        setButtonText(getText().toString());
    }

    public void setButtonText( String text ) {
        final Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + mFontName);
        setTypeface(font);

        String newText = mIconText + "  " + text;

        SpannableString string = new SpannableString( newText );

        SpannableString span = string;
        // For a one-character icon and label "Chat", the text is 7 chars long. The default
        // typeface covers [1,7), including the spaces, and the color covers [0,1). 0x11 is
        // Spanned.SPAN_INCLUSIVE_EXCLUSIVE.
        span.setSpan(new TypefaceSpan("default"), mIconText.length(), newText.length(), 0x11 );
        if( mColor != -1 ) {
            span.setSpan(new ForegroundColorSpan(mColor), 0, mIconText.length(), 0x11 );
        }

        setText(string);
    }

}
