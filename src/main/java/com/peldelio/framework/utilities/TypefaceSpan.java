/*
 * Sets the span's typeface on the paint both when text is measured and when it is drawn, so the
 * measured widths match the drawn glyphs. A null typeface puts the paint back to the default
 * typeface.
 */
package com.peldelio.framework.utilities;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Applies a Typeface object (the platform TypefaceSpan takes a family name).
 */
public class TypefaceSpan extends MetricAffectingSpan
{
	private final Typeface typeface;

	public TypefaceSpan(Context context, Typeface typeface)
	{
		this.typeface = typeface;
	}

	@Override
	public void updateMeasureState(TextPaint paint)
	{
		paint.setTypeface(typeface);
	}

	@Override
	public void updateDrawState(TextPaint paint)
	{
		paint.setTypeface(typeface);
	}
}
