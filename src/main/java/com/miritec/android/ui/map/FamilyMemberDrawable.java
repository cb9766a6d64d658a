/*
 * Draws a family member's map marker: a shared avatar background with an inner drawable inset
 * inside its padding. The inner drawable is the member's cached photo or, if there is none, a
 * default icon captioned with the first name. draw sizes the background to the bounds and places
 * the inner drawable within the background's padding. drawMemberAtCenter copies a base bitmap and
 * paints the marker on it, centered horizontally with its bottom edge at the bitmap's vertical
 * middle.
 */
package com.miritec.android.ui.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextPaint;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.RoundRectDrawable;
import com.miritec.android.ui.TitleDrawable;
import com.miritec.android.ui.family.FamilyPhotoCache;

public class FamilyMemberDrawable extends Drawable {
	/**
	 * Static, so it is loaded on the first construction and shared by every later instance; all
	 * size queries read it.
	 */
	private static Drawable background;
	private Drawable photoDrawable;
	private int opacity = 0xFF;

	public FamilyMemberDrawable(Context ctx, FamilyPhotoCache photoCache, String userID, String firstName) {
		if (background == null) {
			background = ctx.getResources().getDrawable(R.drawable.avatar_background);
		}

		Bitmap photo = photoCache.getFamilyPhoto(ctx, userID);
		if( photo == null ) {
			Drawable maleIcon = ctx.getResources().getDrawable(R.drawable.member_photo);

			TextPaint textPaint = new TextPaint();
			textPaint.setColor(Color.BLACK);
			float scale = ctx.getResources().getDisplayMetrics().density;
			// The text size is scaled by screen density: 10 becomes 20 pixels at density 2.0.
			textPaint.setTextSize(10 * scale);
			textPaint.setTypeface(Typeface.SANS_SERIF);
			textPaint.setAntiAlias(true);
			textPaint.setSubpixelText(true);

			TitleDrawable text = new TitleDrawable(firstName, textPaint);
			// The name layer is drawn over the icon with the same bounds.
			photoDrawable = new LayerDrawable(new Drawable[] { maleIcon, text });
		} else
			photoDrawable = new RoundRectDrawable(photo, 8);
	}
	
	public void draw(Canvas canvas) {
		canvas.save();

		Rect bounds = getBounds();
		background.setBounds(bounds);
		background.draw(canvas);

		Rect padding = new Rect();
		background.getPadding(padding);
		// The inner drawable is inset by the background padding, one pixel further right and one
		// pixel higher at the bottom: bounds 0,0,60,70 with padding 5 on each side give 5,5,56,64.
		photoDrawable.setBounds(bounds.left + padding.left, bounds.top + padding.top, bounds.right - (padding.right - 1),
				bounds.bottom - (padding.bottom + 1));
		photoDrawable.draw(canvas);

		canvas.restore();
	}

	public static Bitmap drawMemberAtCenter(Context context, Bitmap base, FamilyPhotoCache familyCache, FamilyMember member, int dpi) {
		Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Config.ARGB_8888);
		FamilyMemberDrawable drawable = new FamilyMemberDrawable(context, familyCache, member.uid, member.firstName);

		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		// The base is drawn in full into a new ARGB_8888 bitmap, and the marker is then drawn onto
		// that copy.
		canvas.drawBitmap(base, 0, 0, paint);

		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		float scaleFactor = dpi / 160f;
		// Horizontally centered with its bottom at the middle: for a 200x200 bitmap and a 40x50
		// marker, the bounds are 80,50,120,100.
		int left = (bitmap.getWidth() - width) / 2;
		int top = bitmap.getHeight() / 2 - height;
		drawable.setBounds(left, top, left + width, top + height);
		drawable.draw(canvas);

		return bitmap;
	}

	@Override
	public void setAlpha(int alpha) {
		opacity = alpha;
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return opacity;
	}

	@Override
	public int getIntrinsicWidth() {
		return background.getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return background.getIntrinsicHeight();
	}

	@Override
	public int getMinimumWidth() {
		return getIntrinsicWidth();
	}

	@Override
	public int getMinimumHeight() {
		return getIntrinsicHeight();
	}

}
