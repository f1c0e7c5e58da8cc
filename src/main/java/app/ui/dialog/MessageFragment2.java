/*
 * Builds a message screen from a DialogOptions object stored in the fragment arguments under
 * "MULTI_EXTRA". The screen has a background, a GIF or static image, a rich-text title and
 * subtitle, a primary button, and optionally a secondary button and a clickable message. Each
 * click sets actionTaken and passes its int target to the host activity as a ButtonListener. When
 * the view is destroyed, a DismissListener host gets onDismissed(dismissCode) only if no click
 * happened. onCreateView fills the fields that onResume reads later to show the app bar, hide the
 * keyboard and announce titleRes.
 */
package app.ui.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.google.android.material.appbar.AppBarLayout;

import app.R;
import common.util.text.log.AppLog;
import app.storage.richtext.RichText;
import app.support.AccessibilityUtils;
import it.poste.app.toolsanduiaddons.customviews.CustomTextView;
import it.poste.app.toolsanduiaddons.customviews.PosteToolbar;

public class MessageFragment2 extends Fragment {

	public final static String TAG = DualButtonFragment.class.getSimpleName();

	/**
	 * Read only in onResume; the app bar stays GONE from onCreateView until then.
	 */
	public boolean hasToolbar = false;
	public AppBarLayout appBar;
	public PosteToolbar toolbar;
	public RelativeLayout root;
	public ImageView image;
	public TextView titleView;
	public TextView subtitleView;
	public CustomTextView messageView;
	public boolean isGif = false;

	public View.OnClickListener primaryClickListener = null;
	public View.OnClickListener secondaryClickListener = null;
	public View.OnClickListener messageClickListener = null;
	/**
	 * Resource and code fields copied from the options; a value above 0 counts as set and 0 as
	 * absent.
	 */
	public int backgroundRes;
	public int imageRes;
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
	public int messageTextRes;
	public int messageTarget;
	/**
	 * A 0 from the options is replaced by -1 before use, so the dismiss callback receives -1 in
	 * that case.
	 */
	public int dismissCode;
	public int titleRes;
	public int toolbarColor;

	public Button primaryButton;
	public Button secondaryButton;

	public LinearLayout container = null;
	public int containerBackgroundRes;
	/**
	 * Set by every click listener before it forwards its target, so a view destroyed after a click
	 * sends no dismiss callback.
	 */
	public boolean actionTaken = false;

	/**
	 * Runs on each view destruction, including ones that follow no click, such as a back press. In
	 * that case a DismissListener activity receives dismissCode, for example -1 when the options
	 * carried 0.
	 */
	public void onDestroyView() {
		super.onDestroyView();
		if (getActivity() instanceof DismissListener) {
			if (!actionTaken) ((DismissListener) getActivity()).onDismissed(dismissCode);
		}
	}

	public MessageFragment2() {
	}

	/**
	 * Shows the button and binds its label and listener; the content description is set only when
	 * desc > 0. Style 1 gives dark, 5 special, 0 light and 4 secondary; any other value, for
	 * example 3, falls through to the transparent background.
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
		} else {
			b.setBackgroundResource(R.drawable.wide_transparent_button);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching, because the fragment manager adds the returned view to the
		// container.
		View root = inflater.inflate(R.layout.dialog_button_layout2, container, false);

		this.appBar = (AppBarLayout) root.findViewById(R.id.appbar);
		this.appBar.setVisibility(View.GONE);
		this.toolbar = (PosteToolbar) root.findViewById(R.id.toolbar);

		this.root = (RelativeLayout) root.findViewById(R.id.dialog_container);
		this.image = (ImageView) root.findViewById(R.id.imageView);
		this.titleView = (TextView) root.findViewById(R.id.titleTextView);
		this.subtitleView = (TextView) root.findViewById(R.id.subTitleTextView);

		this.messageView = (CustomTextView) root.findViewById(R.id.message);
		// INVISIBLE keeps the message's layout space while it is hidden, whereas the secondary
		// button below is GONE and takes no space.
		this.messageView.setVisibility(View.INVISIBLE);

		this.primaryButton = (Button) root.findViewById(R.id.button);

		this.secondaryButton = (Button) root.findViewById(R.id.button2);
		this.secondaryButton.setVisibility(View.GONE);

		this.container = (LinearLayout) root.findViewById(R.id.container);

		// Any exception during setup is logged and the partly configured view is still returned.
		// This includes a null arguments Bundle failing at args.get and a value of another type
		// failing the cast.
		try {
			Bundle args = getArguments();
			DialogOptions opts = (DialogOptions) args.get("MULTI_EXTRA");

			if (opts != null) {
				this.backgroundRes = opts.backgroundRes;
				this.hasToolbar = opts.hasToolbar;
				this.titleRes = opts.titleRes;
				this.toolbarColor = opts.toolbarColor;
				this.imageRes = opts.imageRes;
				this.titleText = opts.titleText;
				this.subtitleText = opts.subtitleRichText;
				this.primaryStyle = opts.primaryStyle;
				this.primaryText = opts.primaryText;
				this.primaryDescRes = opts.primaryDescRes;
				this.primaryTarget = opts.primaryTarget;
				this.secondaryStyle = opts.secondaryStyle;
				this.secondaryText = opts.secondaryText;
				this.secondaryDescRes = opts.secondaryDescRes;
				this.secondaryTarget = opts.secondaryTarget;
				this.messageTextRes = opts.messageTextRes;
				this.messageTarget = opts.messageTarget;
				this.isGif = opts.isGif;
				this.dismissCode = opts.dismissCode;
				this.containerBackgroundRes = opts.containerBackgroundRes;

				// 0 is not a valid positive code, so we
				// assume it means this is not a dismiss dialog
				if (this.dismissCode == 0) this.dismissCode = -1;

				if (backgroundRes > 0) this.root.setBackgroundResource(backgroundRes);
				// The same containerBackgroundRes is applied here to the image and again further
				// down to the container.
				if (containerBackgroundRes > 0) this.image.setBackgroundResource(containerBackgroundRes);
				if (imageRes > 0) {
					// A GIF goes through Glide so that it animates; setImageResource would show a
					// static frame.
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

				if (titleText != null) this.titleView.setText(titleText.toSpannableString(getActivity()));
				if (subtitleText != null) this.subtitleView.setText(subtitleText.toSpannableString(getActivity()));

				// The primary button is configured whenever options are present, with no check on
				// primaryText or primaryTarget.
				primaryClickListener = new View.OnClickListener() {
					@SuppressLint("WrongConstant")
					@Override
					public void onClick(View v) {
						// A host that is not a ButtonListener raises ClassCastException, which is
						// logged.
						try {
							actionTaken = true;
							((ButtonListener) getActivity()).onButtonClicked(primaryTarget);
						} catch (Exception e) {
							AppLog.error(e, AppLog.message(""));
						}
					}
				};
				setupButton(primaryButton, primaryText, primaryClickListener, primaryStyle, primaryDescRes);

				// Both the label and the target must be positive; otherwise the button stays GONE
				// as set in onCreateView.
				if (secondaryText > 0 && secondaryTarget > 0) {
					secondaryButton.setVisibility(View.VISIBLE);

					secondaryClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Any exception from the cast or the callback ends the click without
							// logging.
							try {
								actionTaken = true;
								((ButtonListener) getActivity()).onButtonClicked(secondaryTarget);
							} catch (Exception e) {
								return;
							}
						}
					};
					setupButton(secondaryButton, secondaryText, secondaryClickListener, secondaryStyle, secondaryDescRes);
				}

				// The message becomes clickable only with both a positive target and a positive
				// text resource; otherwise it stays INVISIBLE.
				if (messageTarget > 0 && messageTextRes > 0) {
					messageView.setVisibility(View.VISIBLE);
					messageView.setText(messageTextRes);

					messageClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							actionTaken = true;
							((ButtonListener) getActivity()).onButtonClicked(messageTarget);
						}
					};
					messageView.setOnClickListener(messageClickListener);
				}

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

			if (this.titleRes > 0) this.toolbar.setTitleText(this.titleRes);
		} else {
			this.toolbar.setBackgroundColor(this.backgroundRes);
		}

		if (titleView != null) {
			// Uses the title's window token to close any soft keyboard left open by the previous
			// screen.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(titleView.getWindowToken(), 0);
		}

		// Announces only when a toolbar title resource was given.
		if ((getActivity() != null) && (titleRes != 0)) AccessibilityUtils.announceToAccessibility(getActivity(), getString(titleRes));
	}

	/**
	 * Implemented by the host activity to learn that the screen closed without any action.
	 */
	public interface DismissListener {
		void onDismissed(int target);
	}

	/**
	 * Implemented by the host activity; it receives the target of the button or message that was
	 * clicked.
	 */
	public interface ButtonListener {
		void onButtonClicked(int target);
	}
}
