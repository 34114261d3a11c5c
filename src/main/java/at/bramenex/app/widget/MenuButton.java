/*
 * Button whose text is an icon glyph, two spaces and a label. The glyph is drawn in a font loaded
 * from the app's assets, and a span switches the label back to the default typeface. The glyph,
 * font file and optional glyph color come from XML attributes, which only the two XML constructors
 * read; the one-argument constructor skips init and leaves these fields unset.
 */
package at.bramenex.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.widget.Button;

import at.bramenex.app.R;

public class MenuButton extends Button {

    /**
     * Glyph text read from the icon attribute and placed in front of every label set through
     * setButtonText.
     */
    private String mIconText;
    private String mFontName;
    private int    mColor;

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
        mIconText   = a.getString(R.styleable.MenuButton_icon);
        mFontName   = a.getString(R.styleable.MenuButton_font);
        if( mFontName == null ) {
            mFontName   = "fontawesome-webfont.ttf";
        }
        // -1 stands for "no color given", so an explicit color whose ARGB value is -1 (opaque
        // white) is handled the same way.
        mColor      = a.getColor(R.styleable.MenuButton_iconColor, -1);
        a.recycle();

        // Runs the label the super constructor took from XML through setButtonText, so it also
        // gets the icon prefix and spans.
        setButtonText(getText().toString());
    }

    public void setButtonText( String text ) {
        // Creates the typeface from assets/fonts/ on every call and applies it to the whole
        // button; the span below only overrides it for the label part.
        final Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + mFontName);
        setTypeface(font);

        String newText = mIconText + "  " + text;

        SpannableString span = new SpannableString( newText );

        // For a one-character icon and label "Chat", the text is 7 chars long. The default
        // typeface covers [1,7), including the spaces, and the color covers [0,1).
        span.setSpan(new TypefaceSpan("default"), mIconText.length(), newText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE );
        // The color span covers only the glyph range, so the label keeps the button's normal text
        // color.
        if( mColor != -1 ) {
            span.setSpan(new ForegroundColorSpan(mColor), 0, mIconText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE );
        }

        setText(span);
    }

}
