/*
 * Builds a configurable message screen from a MultiUseArgs object stored in the arguments under
 * "MULTIUSE_ULTIMATE_EXTRA". The screen has an image, a title and subtitle each taken from rich
 * text, a plain string or a resource in that order, a primary button or a link in its place, an
 * optional secondary button and an optional checkbox. Callbacks go to a MultiUseListener captured
 * from the context in onAttach and cleared in onDetach. Each click or check change sets
 * actionTaken, so onDestroyView reports onDismissed(dismissCode) only when nothing was done.
 * onResume shows the app bar with titleBarTextRes, hides the keyboard and announces that title.
 */
package app.ui.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.google.android.material.appbar.AppBarLayout;

import app.R;
import common.util.text.log.AppLog;
import app.storage.richtext.RichText;
import app.support.AccessibilityUtils;
import app.ui.util.StatusBarUtils;
import it.poste.app.toolsanduiaddons.customviews.CustomCheckBoxView;
import it.poste.app.toolsanduiaddons.customviews.CustomTextView;
import it.poste.app.toolsanduiaddons.customviews.PosteToolbar;

public class MultiUseFragment extends Fragment {

	public final static String TAG = DualButtonFragment.class.getSimpleName();

	public boolean hasToolbar = false;
	public AppBarLayout appBar;
	public PosteToolbar toolbar;
	public RelativeLayout root;
	public ImageView image;
	public CustomTextView titleView;
	public CustomTextView subtitleView;
	public CustomTextView linkView;
	public CustomCheckBoxView checkBox;
	public boolean isGif = false;

	/**
	 * Non-null only between onAttach and onDetach, and only when the context implements
	 * MultiUseListener.
	 */
	public MultiUseFragment.MultiUseListener listener;

	public View.OnClickListener primaryClickListener = null;
	public View.OnClickListener secondaryClickListener = null;
	public View.OnClickListener linkClickListener = null;
	public CompoundButton.OnCheckedChangeListener checkChangeListener = null;

	public int backgroundRes;
	public int imageRes;
	public int titleRes;
	public String titleString;
	public int subtitleRes;
	public String subtitleString;
	public RichText titleText;
	public RichText subtitleText;
	public int primaryStyle;
	public int primaryText;
	public int primaryDescRes;
	public int primaryTarget;
	public int secondaryStyle;
	public int secondaryText;
	public int secondaryDescRes;
	public int secondaryTarget;
	public int checkBoxTextRes;
	public int checkBoxTarget;
	public int dismissCode;
	/**
	 * Affects only a subtitle set from subtitleString or subtitleRes; a rich-text subtitle keeps
	 * its own alignment.
	 */
	public boolean alignText;
	/**
	 * Each of these flags works together with a positive text and target; a true flag with a 0
	 * target leaves that control unused.
	 */
	public boolean hasPrimary;
	public boolean hasSecondary;
	public boolean hasCheckBox;
	public int titleBarTextRes;
	public int toolbarColor;
	public int linkTextRes;
	public int linkTarget;
	public boolean hasLink;

	public Button primaryButton;
	public Button secondaryButton;

	public LinearLayout container = null;
	public int containerBackgroundRes;
	public boolean actionTaken = false;

	/**
	 * The dismissal goes through the listener field, provided the activity implements
	 * MultiUseListener and no click or check change has set actionTaken.
	 */
	public void onDestroyView() {
		super.onDestroyView();
		if (getActivity() instanceof MultiUseFragment.MultiUseListener) {
			if (!actionTaken) listener.onDismissed(dismissCode);
		}
	}

	public MultiUseFragment() {
	}

	public interface MultiUseListener {
		void onButtonClicked(int target);
		void onDismissed(int dismissCode);
		/**
		 * Receives checkBoxTarget and the new checked state on every toggle.
		 */
		void onCheckChanged2(int target, boolean result);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof MultiUseFragment.MultiUseListener) {
			this.listener = (MultiUseFragment.MultiUseListener) context;
		}
	}

	/**
	 * Same mapping as in the document's other setupButton, plus style 6, which selects the stroked
	 * special background; unknown values such as 2 get the transparent background.
	 */
	public final void setupButton(Button b, int text, View.OnClickListener listener, int style, int desc) {
		b.setVisibility(View.VISIBLE);
		b.setText(text);
		b.setOnClickListener(listener);

		if (desc > 0) {
			b.setContentDescription(getResources().getString(desc));
		}

		if (style == 1) {
			b.setBackgroundResource(R.drawable.wide_dark_button);
		} else if (style == 5) {
			b.setBackgroundResource(R.drawable.wide_special_button);
		} else if (style == 0) {
			b.setBackgroundResource(R.drawable.wide_light_button);
		} else if (style == 4) {
			b.setBackgroundResource(R.drawable.secondary_button);
		} else if (style == 6) {
			b.setBackgroundResource(R.drawable.wide_special_stroke_button);
		} else {
			b.setBackgroundResource(R.drawable.wide_transparent_button);
		}
	}

	/**
	 * Does nothing unless alignText is set. On API 17 and above, view-start alignment follows the
	 * layout direction; older versions fall back to left gravity.
	 */
	public final void applyTextAlignment() {
		if (alignText) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				subtitleView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			} else {
				// Not the proper layout direction, but better than nothing.
				subtitleView.setGravity(Gravity.LEFT);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.dialog_multiuse_ultimate_layout, container, false);

		this.appBar = root.findViewById(R.id.appbar);
		this.appBar.setVisibility(View.GONE);
		this.toolbar = root.findViewById(R.id.toolbar);

		this.root = root.findViewById(R.id.dialog_container);
		this.image = root.findViewById(R.id.imageView);
		this.titleView = root.findViewById(R.id.titleTextView);
		this.subtitleView = root.findViewById(R.id.subTitleTextView);

		this.checkBox = root.findViewById(R.id.checkbox);
		// The checkbox and the link start INVISIBLE and keep their layout space until the
		// arguments turn them on.
		this.checkBox.setVisibility(View.INVISIBLE);

		this.primaryButton = root.findViewById(R.id.button);

		this.secondaryButton = root.findViewById(R.id.button2);

		this.linkView = root.findViewById(R.id.linkView);
		this.linkView.setVisibility(View.INVISIBLE);

		this.container = root.findViewById(R.id.container);

		// Any failure while reading or applying the arguments, such as a missing Bundle or a wrong
		// extra type, is logged and the view is returned as far as it was set up.
		try {
			Bundle args = getArguments();
			MultiUseArgs data = (MultiUseArgs) args.get("MULTIUSE_ULTIMATE_EXTRA");

			if (data != null) {
				this.backgroundRes = data.backgroundRes;
				this.hasToolbar = data.hasToolbar;
				this.titleBarTextRes = data.titleBarTextRes;
				this.toolbarColor = data.toolbarColor;
				this.imageRes = data.imageRes;
				this.titleRes = data.titleRes;
				this.subtitleRes = data.subtitleRes;
				this.titleText = data.titleText;
				this.subtitleText = data.subtitleText;
				this.titleString = data.titleString;
				this.subtitleString = data.subtitleString;
				this.primaryStyle = data.primaryStyle;
				this.primaryText = data.primaryText;
				this.primaryDescRes = data.primaryDescRes;
				this.primaryTarget = data.primaryTarget;
				this.secondaryStyle = data.secondaryStyle;
				this.secondaryText = data.secondaryText;
				this.secondaryDescRes = data.secondaryDescRes;
				this.secondaryTarget = data.secondaryTarget;
				this.checkBoxTextRes = data.checkBoxTextRes;
				this.checkBoxTarget = data.checkBoxTarget;
				this.alignText = data.alignText;
				this.isGif = data.isGif;
				this.dismissCode = data.dismissCode;
				this.containerBackgroundRes = data.containerBackgroundRes;
				this.hasPrimary = data.hasPrimary;
				this.hasSecondary = data.hasSecondary;
				this.hasCheckBox = data.hasCheckBox;
				this.hasLink = data.hasLink;
				this.linkTextRes = data.linkTextRes;
				this.linkTarget = data.linkTarget;

				// 0 is not a valid positive code, so we
				// assume it means this is not a dismiss dialog
				if (this.dismissCode == 0) this.dismissCode = -1;

				// The text colour is computed from the background resource and applied to the
				// title, subtitle and checkbox together, so all three change with the background.
				if (backgroundRes > 0) {
					this.root.setBackgroundResource(backgroundRes);
					int textColor = StatusBarUtils.textColorOn(getContext(), backgroundRes);
					titleView.setTextColor(textColor);
					subtitleView.setTextColor(textColor);
					checkBox.setTextColor(textColor);
				}
				if (imageRes > 0) {
					if (isGif) {
						RequestBuilder<GifDrawable> requestBuilder =
								Glide.with(getContext())
										.asGif()
										.load(imageRes);

						requestBuilder.into(this.image);
					} else {
						this.image.setImageResource(imageRes);
					}
				}

				// First non-empty source wins. For example, rich text whose text is "" together
				// with titleString "Hi" displays "Hi"; if both are empty, titleRes is used only
				// when it is positive.
				if (titleText != null && !"".equals(titleText.text))
					this.titleView.setText(titleText.toSpannableString(getActivity()));
				else if ((titleString != null) && !"".equals(titleString))
					this.titleView.setText(titleString);
				else if (titleRes > 0) {
					this.titleView.setText(getString(titleRes));
				}

				// Same priority as the title, but applyTextAlignment runs only in the plain-string
				// and resource branches.
				if (subtitleText != null && !"".equals(subtitleText.text)) {
					this.subtitleView.setText(subtitleText.toSpannableString(getActivity()));
				}
				else if ((subtitleString != null) && !"".equals(subtitleString)) {
					this.subtitleView.setText(subtitleString);
					applyTextAlignment();
				}
				else if (subtitleRes > 0) {
					this.subtitleView.setText(getString(subtitleRes));
					applyTextAlignment();
				}

				// Created unconditionally but attached to the button only when the condition below
				// holds.
				primaryClickListener = new View.OnClickListener() {
					@SuppressLint("WrongConstant")
					@Override
					public void onClick(View v) {
						try {
							actionTaken = true;
							((MultiUseFragment.MultiUseListener) listener).onButtonClicked(primaryTarget);
						} catch (Exception e) {
							AppLog.error(e, AppLog.message(""));
						}
					}
				};
				// The link is an alternative to the primary button: it is shown only when the
				// primary button is not set up.
				if (hasPrimary && primaryText > 0 && primaryTarget > 0) {
					setupButton(primaryButton, primaryText, primaryClickListener, primaryStyle, primaryDescRes);
				} else if (hasLink && linkTextRes > 0 && linkTarget > 0) {
					linkView.setVisibility(View.VISIBLE);
					linkView.setText(linkTextRes);
					linkClickListener = new View.OnClickListener() {
						@SuppressLint("WrongConstant")
						@Override
						public void onClick(View v) {
							try {
								actionTaken = true;
								// With no listener attached, the resulting exception is caught and
								// printed, so the click has no effect beyond setting actionTaken.
								listener.onButtonClicked(linkTarget);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					linkView.setOnClickListener(linkClickListener);
				}

				// Shown only when the flag, a positive label and a positive target are all
				// present.
				if (hasSecondary && secondaryText > 0 && secondaryTarget > 0) {
					secondaryButton.setVisibility(View.VISIBLE);

					secondaryClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								actionTaken = true;
								listener.onButtonClicked(secondaryTarget);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					setupButton(secondaryButton, secondaryText, secondaryClickListener, secondaryStyle, secondaryDescRes);
				}

				// The checkbox needs the flag plus a positive target and text. A toggle counts as
				// an action, so a later close sends no dismiss callback.
				if (hasCheckBox) {
					if (checkBoxTarget > 0 && checkBoxTextRes > 0) {
						checkBox.setVisibility(View.VISIBLE);
						checkBox.setText(checkBoxTextRes);
						checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
								actionTaken = true;
								listener.onCheckChanged2(checkBoxTarget, b);
							}
						};
						checkBox.setOnCheckedChangeListener(checkChangeListener);
					}
				}

				// Applied after the controls, and only for a positive resource.
				if (containerBackgroundRes > 0) {
					this.container.setBackgroundResource(containerBackgroundRes);
				}
			}
		} catch (Exception e) {
			AppLog.error(e, AppLog.message(""));
		}

		return root;
	}

	public void onResume() {
		super.onResume();

		if (hasToolbar) {
			this.appBar.setVisibility(View.VISIBLE);
			// A positive toolbarColor is used as a colour value; otherwise the fallback value is
			// passed.
			if (this.toolbarColor > 0) this.toolbar.setBackgroundColor(this.toolbarColor);
			else this.toolbar.setBackgroundColor(R.color.blue_poste);

			if (this.titleBarTextRes > 0) this.toolbar.setTitleText(this.titleBarTextRes);
		} else {
			this.toolbar.setBackgroundColor(this.backgroundRes);
		}

		if (titleView != null) {
			// Closes any open soft keyboard using the title's window token.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(titleView.getWindowToken(), 0);
		}

		// Announces the toolbar title resource, not titleRes, and only when it is non-zero.
		if ((getActivity() != null) && (titleBarTextRes != 0)) AccessibilityUtils.announceToAccessibility(getActivity(), getString(titleBarTextRes));
	}

	/**
	 * Clearing the reference stops callbacks from reaching an activity the fragment is no longer
	 * attached to.
	 */
	public void onDetach() {
		super.onDetach();
		this.listener = null;
	}
}
