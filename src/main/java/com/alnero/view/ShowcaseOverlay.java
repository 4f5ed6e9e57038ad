/*
 * Dims a whole window except a clear circle with the cling drawable centred on a chosen point, and
 * shows a title, a detail line and a button over it. The constructor reads every colour, text
 * appearance and the button label from the style once and builds the child views. After that, only
 * the showcase point changes. setShowcaseX and setShowcaseY store the point and invalidate, so
 * onDraw repaints the hole there. setShowcaseY also moves the text block, and it uses the laid-out
 * height to do so.
 */
package com.alnero.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnero.ids.DrawableIds;
import com.alnero.ids.LayoutIds;
import com.alnero.ids.StringIds;
import com.alnero.ids.StyleAttrs;
import com.alnero.ids.StyleIds;

/**
 * A view laid over a whole window that dims everything but a circle around (showcaseX,
 * showcaseY), draws the cling there, and shows a title, a description and an OK button. Its look
 * comes from the theme's showcaseViewStyle, else the ShowcaseView style.
 */
public class ShowcaseOverlay extends RelativeLayout
{

	// Sorted by id, as obtainStyledAttributes needs; the indexes below follow this order.
	private static final int[] ATTRS = { StyleAttrs.sv_backgroundColor, StyleAttrs.sv_detailTextColor,
			StyleAttrs.sv_titleTextColor, StyleAttrs.sv_buttonBackgroundColor, StyleAttrs.sv_buttonForegroundColor,
			StyleAttrs.sv_buttonText, StyleAttrs.sv_detailTextAppearance, StyleAttrs.sv_titleTextAppearance,
			StyleAttrs.sv_showcaseColor };
	
	private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private final Path dimPath = new Path();
	
	private final Drawable cling;
	
	private final LinearLayout textBlock;
	
	private final TextView titleView;
	
	private final TextView detailView;
	
	private final Button button;
	
	private int showcaseX;
	
	private int showcaseY;
	
	public ShowcaseOverlay(final Context context)
	{
		super(context);
		// A ViewGroup skips its own onDraw by default; without this the dim layer and the cling
		// would never be painted, only the child views.
		setWillNotDraw(false);
		// Touches that miss the button stop here instead of reaching the screen below.
		setClickable(true);
		setFocusableInTouchMode(true);
		
		final int margin = (int) (16 * getResources().getDisplayMetrics().density);
		// With no attribute set, values come from the theme's showcaseViewStyle when it is set,
		// else from the ShowcaseView style. Index i of the result matches ATTRS[i], so 0 is the
		// background colour and 8 the showcase colour.
		final TypedArray styled = context.getTheme().obtainStyledAttributes(null, ATTRS,
				StyleAttrs.showcaseViewStyle, StyleIds.ShowcaseView);
		
		dimPaint.setColor(styled.getColor(0, 0xCC000000));
		
		// mutate gives this overlay its own drawable state, so the colour filter below does not
		// tint other users of the same drawable.
		cling = getResources().getDrawable(DrawableIds.cling).mutate();
		if (styled.hasValue(8))
		{
			cling.setColorFilter(styled.getColor(8, 0), PorterDuff.Mode.SRC_IN);
		}
		
		titleView = new TextView(context);
		// The appearance is applied before the explicit colour, because setTextAppearance would
		// otherwise overwrite the style's title colour.
		titleView.setTextAppearance(context, styled.getResourceId(7, StyleIds.TextAppearance_ShowcaseView_Title));
		if (styled.hasValue(2))
		{
			titleView.setTextColor(styled.getColor(2, 0));
		}
		
		detailView = new TextView(context);
		detailView.setTextAppearance(context, styled.getResourceId(6, StyleIds.TextAppearance_ShowcaseView_Detail));
		if (styled.hasValue(1))
		{
			detailView.setTextColor(styled.getColor(1, 0));
		}
		
		button = (Button) LayoutInflater.from(context).inflate(LayoutIds.showcase_button, this, false);
		button.setText(styled.hasValue(5) ? styled.getText(5) : context.getText(StringIds.ok));
		if (styled.hasValue(4))
		{
			button.setTextColor(styled.getColor(4, 0));
		}
		if (styled.hasValue(3))
		{
			button.getBackground().mutate().setColorFilter(styled.getColor(3, 0), PorterDuff.Mode.MULTIPLY);
		}
		addView(button);
		
		styled.recycle();
		
		textBlock = new LinearLayout(context);
		textBlock.setOrientation(LinearLayout.VERTICAL);
		textBlock.setPadding(margin, margin, margin, margin);
		textBlock.addView(titleView);
		textBlock.addView(detailView);
		addView(textBlock, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	public void setText(final int titleRes, final int detailRes)
	{
		titleView.setText(titleRes);
		detailView.setText(detailRes);
	}
	
	public void setButtonListener(final OnClickListener listener)
	{
		button.setOnClickListener(listener);
	}
	
	public int getShowcaseX()
	{
		return showcaseX;
	}
	
	public void setShowcaseX(final int x)
	{
		showcaseX = x;
		invalidate();
	}
	
	public int getShowcaseY()
	{
		return showcaseY;
	}
	
	/**
	 * The text goes to the half of the screen the showcase is not in: above the button when the
	 * showcase is in the top half, at the top otherwise.
	 */
	public void setShowcaseY(final int y)
	{
		showcaseY = y;
		
		// Example with height 1920: y 500 is under 960, so the text sits above the button, while y
		// 1400 puts it at the top. Before the first layout the height is 0, so any y from 0 up
		// picks the top.
		final boolean textBelow = y < getHeight() / 2;
		final LayoutParams params = (LayoutParams) textBlock.getLayoutParams();
		// A value of 0 clears a rule, so each call leaves only one of the two placement rules in
		// force.
		params.addRule(ALIGN_PARENT_TOP, textBelow ? 0 : TRUE);
		params.addRule(ABOVE, textBelow ? button.getId() : 0);
		textBlock.setLayoutParams(params);
		invalidate();
	}
	
	@Override
	protected void onDraw(final Canvas canvas)
	{
		final int radius = cling.getIntrinsicWidth() / 2;
		
		dimPath.reset();
		// Under EVEN_ODD, points inside both the rectangle and the circle count twice and stay
		// unpainted, which cuts the hole.
		dimPath.setFillType(Path.FillType.EVEN_ODD);
		dimPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
		dimPath.addCircle(showcaseX, showcaseY, radius, Path.Direction.CW);
		canvas.drawPath(dimPath, dimPaint);
		
		// Example: an intrinsic width of 200 gives radius 100, so a point at (300, 400) gives
		// bounds 200, 300, 400, 500, which centres the cling over the hole.
		cling.setBounds(showcaseX - radius, showcaseY - radius, showcaseX + radius, showcaseY + radius);
		cling.draw(canvas);
	}

}
