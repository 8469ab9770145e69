/*
 * Builds dialog fragments whose title, theme and up to three buttons are driven by keys in the
 * fragment's argument bundle. Callers configure a dialog through putArg, putArgs, setArgs and the
 * button setters before showing it. onCreate then picks the window style, and onCreateDialog
 * builds a Dialog that may wrap the content with a drawn title. onCreateView gets the content from
 * the subclass's createContentView and binds the buttons it finds there by id. Button clicks go to
 * a DialogListener, which is the target fragment or else the hosting activity, or the dialog
 * dismisses itself; back presses pass through canDismiss, which subclasses can override to refuse
 * closing.
 */
package com.solroria.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.solroria.util.BundleBuilder;
import com.solroria.util.ScreenUtils;
import com.solroria.util.VersionUtils;
import com.solroria.utils.R;

public abstract class ALSDialogFragment extends SherlockDialogFragment implements DialogListener
{
	public static final int setLabelRes = R.string.set;
	/**
	 * Content returned by createContentView; null until onCreateView runs.
	 */
	protected View rootView;
	/**
	 * The panel and button fields are looked up by id in onCreateView and stay null before that or
	 * when the content lacks the id, so every setter checks them for null and works either way.
	 */
	protected View buttonPanel = null;
	protected Button positiveButton = null;
	protected Button neutralButton = null;
	protected Button negativeButton = null;

	/**
	 * Adds args into the fragment's existing argument bundle, overwriting equal keys, or installs
	 * a clone of args when there is none, so later puts into these arguments leave the caller's
	 * bundle alone. With no bundle and null args it installs an empty one, so after any put method
	 * getArguments is non-null, which the getters and onCreate rely on.
	 */
	private static Fragment mergeArguments(Fragment fragment, Bundle args)
	{
		final Bundle bundle = fragment.getArguments();
		if (bundle != null)
		{
			if (args != null)
			{
				bundle.putAll(args);
			}
		}
		else if (args != null)
		{
			fragment.setArguments((Bundle) args.clone());
		}
		else
		{
			fragment.setArguments(new Bundle());
		}

		return fragment;
	}

	/**
	 * Takes keys and values in alternating order, as the license dialog's constructor passes them.
	 */
	public final Fragment putArgs(Object...objects)
	{
		return mergeArguments(this, BundleBuilder.toBundle(objects));
	}

	public final Fragment setArgs(Bundle args)
	{
		return mergeArguments(this, args);
	}

	public final Fragment putArg(String key, Object value)
	{
		return mergeArguments(this, BundleBuilder.toBundle(key, value));
	}

	/**
	 * Each getter reads the argument bundle, which must have been set; a missing int key reads as
	 * 0, meaning unset, and a missing text reads as null.
	 */
	public final int getTitleIconResource()
	{
		return getArguments().getInt("TitleIconResource", 0);
	}

	public final int getTitleTextResource()
	{
		return getArguments().getInt("TitleTextResource", 0);
	}

	public final CharSequence getTitleText()
	{
		return getArguments().getCharSequence("TitleText");
	}

	private int getPositiveButtonTextResource()
	{
		return getArguments().getInt("PositiveButtonTextResource", 0);
	}

	private int getNegativeButtonTextResource()
	{
		return getArguments().getInt("NegativeButtonTextResource", 0);
	}

	private int getNeutralButtonTextResource()
	{
		return getArguments().getInt("NeutralButtonTextResource", 0);
	}

	private CharSequence getPositiveButtonText()
	{
		return getArguments().getCharSequence("PositiveButtonText");
	}

	private CharSequence getNegativeButtonText()
	{
		return getArguments().getCharSequence("NegativeButtonText");
	}

	private CharSequence getNeutralButtonText()
	{
		return getArguments().getCharSequence("NeutralButtonText");
	}

	/**
	 * Stores the id so onCreateView applies it if views don't exist yet, and updates the live
	 * button otherwise; 0 hides it. Stored text outranks the resource in onCreateView, so after
	 * setPositiveButtonText("Go") and then this call, a newly created view still shows "Go".
	 */
	public final void setPositiveButtonTextResource(int positiveButtonTextResource)
	{
		putArg("PositiveButtonTextResource", positiveButtonTextResource);
		if (positiveButton != null)
		{
			positiveButton.setVisibility(positiveButtonTextResource == 0 ? View.GONE : View.VISIBLE);
			positiveButton.setText(positiveButtonTextResource == 0 ? android.R.string.ok : positiveButtonTextResource);
		}
	}

	public final void setNegativeButtonTextResource(int negativeButtonTextResource)
	{
		putArg("NegativeButtonTextResource", negativeButtonTextResource);
		if (negativeButton != null)
		{
			negativeButton.setText(negativeButtonTextResource == 0 ? R.string.delete : negativeButtonTextResource);
			negativeButton.setVisibility(negativeButtonTextResource == 0 ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * A null text hides the button.
	 */
	public final void setPositiveButtonText(CharSequence text)
	{
		putArg("PositiveButtonText", text);
		if (positiveButton != null)
		{
			positiveButton.setVisibility(text == null ? View.GONE : View.VISIBLE);
			positiveButton.setText(text == null ? "" : text);
		}
	}

	public final void setYesNoButtons()
	{
		setPositiveButtonTextResource(android.R.string.yes);
		setNegativeButtonTextResource(android.R.string.no);
	}

	/**
	 * Cancel goes on the neutral button, so clicking it reaches onNeutralClicked rather than
	 * onNegativeClicked.
	 */
	public final void setOkCancelButtons()
	{
		setPositiveButtonTextResource(android.R.string.ok);
		putArg("NeutralButtonTextResource", android.R.string.cancel);
		if (neutralButton != null)
		{
			neutralButton.setVisibility(View.VISIBLE);
			neutralButton.setText(android.R.string.cancel);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A ThemeResource argument replaces the theme first; both later setStyle calls reuse
		// getTheme(), so they change only the title feature.
		if (getArguments().containsKey("ThemeResource"))
		{
			setStyle(STYLE_NORMAL, getArguments().getInt("ThemeResource"));
		}

		// A native title is used only when usesTitleBar holds on Honeycomb or later; otherwise the
		// window has no title, and wrapWithTitle draws one itself on older versions.
		if (usesTitleBar() && VersionUtils.isHoneycombOrLater())
		{
			setStyle(STYLE_NORMAL, getTheme());
		}
		else
		{
			setStyle(STYLE_NO_TITLE, getTheme());
		}
	}

	protected final boolean hasTitle()
	{
		return getTitleTextResource() != 0 || getTitleIconResource() != 0 || getTitleText() != null;
	}

	/**
	 * A title is shown only when one is configured and the screen is portrait or has a large or
	 * xlarge layout. onCreate and wrapWithTitle both call this, so an override whose answer
	 * changes between those calls would mismatch the window style and the drawn title.
	 */
	protected boolean usesTitleBar()
	{
		boolean screenAllowsTitle = ScreenUtils.isPortrait(getActivity()) ||
				ScreenUtils.isLargeLayout(getActivity()) ||
				ScreenUtils.isXLargeLayout(getActivity());
		return hasTitle() && screenAllowsTitle;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// This Dialog routes every content view through wrapWithTitle and passes back presses
		// through canDismiss.
		final Dialog result = new Dialog(getActivity(), getTheme())
		{
			@Override
			public final void setContentView(View view)
			{
				super.setContentView(wrapWithTitle(view));
			}

			@Override
			public final void setContentView(int layoutResID)
			{
				// Only View content can be wrapped, so this overload always throws and content
				// must be set as a View.
				throw new IllegalStateException("Adjust TTDDialogFragment");
			}

			@Override
			public final void setContentView(View view, ViewGroup.LayoutParams params)
			{
				super.setContentView(wrapWithTitle(view), params);
			}

			private View wrapWithTitle(View view)
			{
				// Honeycomb and later take the title from the window style set in onCreate, so
				// only older versions with a title bar get this title view.
				if (!usesTitleBar() ||  VersionUtils.isHoneycombOrLater())
				{
					return view;
				}
				final View dialogTitle = getLayoutInflater().inflate(R.layout.dialog_title, null);
				final TextView titleText = (TextView) dialogTitle.findViewById(R.id.dialogTitle);

				if (getTitleIconResource() != 0)
				{
					titleText.setCompoundDrawablesWithIntrinsicBounds(getTitleIconResource(), 0, 0, 0);
				}
				// The text resource is applied first, and a CharSequence title then overrides it
				// when both are set.
				if (getTitleTextResource() != 0)
				{
					titleText.setText(getTitleTextResource());
				}
				if (getTitleText() != null)
				{
					titleText.setText(getTitleText());
				}
				// usesTitleBar can be overridden, so a title bar with nothing configured is hidden
				// here.
				if (hasTitle())
				{
					dialogTitle.setVisibility(View.VISIBLE);
				}
				else
				{
					dialogTitle.setVisibility(View.GONE);
				}


				final LinearLayout wrapper = new LinearLayout(getActivity());
				wrapper.setOrientation(LinearLayout.VERTICAL);
				wrapper.addView(dialogTitle,
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// A height of 0 with weight 1 makes the content take all the height left below the
				// title instead of its own measured height.
				final LinearLayout.LayoutParams contentLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
				contentLp.weight = 1;
				wrapper.addView(view, contentLp);
				return wrapper;
			}

			@Override
			public final boolean onKeyDown(int keyCode, KeyEvent event)
			{
				// A back key-down goes through onBackPressed and is consumed, so canDismiss can
				// block it; other keys keep the default handling.
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					switch (keyCode)
					{
						case KeyEvent.KEYCODE_BACK:
							onBackPressed();
							return true;
					}
				}
				return super.onKeyDown(keyCode, event);
			}

			@Override
			public final void onBackPressed()
			{
				if (canDismiss())
				{
					super.onBackPressed();
				}
			}
		};
		// Touching outside cancels through onCancel, which doesn't consult canDismiss.
		result.setCanceledOnTouchOutside(true);
		return result;
	}

	public final View getRootView()
	{
		return rootView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = createContentView(inflater, container, savedInstanceState);
		if (getTitleTextResource() != 0)
		{
			getDialog().setTitle(getTitleTextResource());
		}
		if (getTitleText() != null)
		{
			getDialog().setTitle(getTitleText());
		}
		if (getTitleIconResource() != 0)
		{
			getDialog().requestWindowFeature(Window.FEATURE_LEFT_ICON);
			getDialog().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, getTitleIconResource());
		}

		// Each of these ids is optional; content without them simply has no buttons.
		buttonPanel = rootView.findViewById(R.id.buttonPanel);
		positiveButton = (Button) rootView.findViewById(R.id.PositiveButton);
		neutralButton = (Button) rootView.findViewById(R.id.NeutralButton);
		negativeButton = (Button) rootView.findViewById(R.id.NegativeButton);

		if (positiveButton != null)
		{
			positiveButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public final void onClick(View view)
				{
					onPositiveClicked();
				}
			});
			// Each button takes explicit text first, then a text resource, else it is hidden. With
			// only PositiveButtonTextResource set to R.string.accept, the button shows that
			// string; with neither set, it is gone.
			if (getPositiveButtonText() != null)
			{
				positiveButton.setText(getPositiveButtonText());
				positiveButton.setVisibility(View.VISIBLE);
			}
			else if (getPositiveButtonTextResource() != 0)
			{
				positiveButton.setText(getPositiveButtonTextResource());
				positiveButton.setVisibility(View.VISIBLE);
			}
			else
			{
				positiveButton.setText(android.R.string.ok);
				positiveButton.setVisibility(View.GONE);
			}
		}

		if (neutralButton != null)
		{
			neutralButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public final void onClick(View view)
				{
					onNeutralClicked();
				}
			});
			if (getNeutralButtonText() != null)
			{
				neutralButton.setText(getNeutralButtonText());
				neutralButton.setVisibility(View.VISIBLE);
			}
			else if (getNeutralButtonTextResource() != 0)
			{
				neutralButton.setText(getNeutralButtonTextResource());
				neutralButton.setVisibility(View.VISIBLE);
			}
			else
			{
				neutralButton.setText(android.R.string.ok);
				neutralButton.setVisibility(View.GONE);
			}
		}

		if (negativeButton != null)
		{
			negativeButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public final void onClick(View view)
				{
					onNegativeClicked();
				}
			});

			if (getNegativeButtonText() != null)
			{
				negativeButton.setText(getNegativeButtonText());
				negativeButton.setVisibility(View.VISIBLE);
			}
			else if (getNegativeButtonTextResource() != 0)
			{
				negativeButton.setText(getNegativeButtonTextResource());
				negativeButton.setVisibility(View.VISIBLE);
			}
			else
			{
				negativeButton.setText(android.R.string.ok);
				negativeButton.setVisibility(View.GONE);
			}
		}

		// The panel collapses when no button ended up visible, so an empty button bar takes no
		// space.
		if (buttonPanel != null)
		{
			boolean showPos = positiveButton != null && positiveButton.getVisibility() == View.VISIBLE;
			boolean showNeu = neutralButton != null && neutralButton.getVisibility() == View.VISIBLE;
			boolean showNeg = negativeButton != null && negativeButton.getVisibility() == View.VISIBLE;
			buttonPanel.setVisibility(showPos || showNeu || showNeg ? View.VISIBLE : View.GONE);
		}

		// This hook runs after every button field is bound, so subclasses can adjust the buttons
		// there.
		onViewsBound();
		return rootView;
	}

	/**
	 * The base answer always allows closing; the back path in onCreateDialog asks this before
	 * dismissing.
	 */
	public boolean canDismiss()
	{
		if (getListener() != null)
		{
			getTargetRequestCode();
		}
		return true;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		// The listener is told after the base handling; this class's own onDialogDismissed does
		// nothing.
		DialogListener listener = getListener();
		if (listener != null)
		{
			getTargetRequestCode();
			listener.onDialogDismissed();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		final DialogListener listener = getListener();
		if (listener != null)
		{
			getTargetRequestCode();
			listener.onDialogCancelled();
		}
	}

	/**
	 * This class is itself a DialogListener, so when an ALSDialogFragment is another dialog's
	 * target, any button in that dialog closes it by default.
	 */
	@Override
	public void onDialogPositive(ALSDialogFragment dialog, int requestCode)
	{
		dialog.dismiss();
	}

	@Override
	public final void onDialogNegative(ALSDialogFragment dialog, int requestCode)
	{
		dialog.dismiss();
	}

	@Override
	public final void onDialogNeutral(ALSDialogFragment dialog)
	{
		dialog.dismiss();
	}

	@Override
	public final void onDialogDismissed()
	{
	}

	@Override
	public final void onDialogCancelled()
	{
	}

	/**
	 * With a listener, closing is left to it, and it receives the request code given with
	 * setTargetFragment; with none, the dialog dismisses itself.
	 */
	protected void onPositiveClicked()
	{
		final DialogListener target = getListener();
		if (target != null)
		{
			target.onDialogPositive(this, getTargetRequestCode());
		}
		else
		{
			dismiss();
		}
	}

	protected final void onNeutralClicked()
	{
		DialogListener target = getListener();
		if (target != null)
		{
			getTargetRequestCode();
			target.onDialogNeutral(this);
		}
		else
		{
			dismiss();
		}
	}

	protected void onNegativeClicked()
	{
		final DialogListener target = getListener();
		if (target != null)
		{
			target.onDialogNegative(this, getTargetRequestCode());
		}
		else
		{
			dismiss();
		}
	}

	/**
	 * The target fragment wins over the activity; a target that isn't a DialogListener falls back
	 * to the activity, and null means neither of them listens.
	 */
	protected final DialogListener getListener()
	{
		final DialogListener listener;
		final Fragment frag = getTargetFragment();
		if (frag instanceof DialogListener)
		{
			listener = (DialogListener) frag;
		}
		else
		{
			final FragmentActivity activity = getActivity();
			if (activity instanceof DialogListener)
			{
				listener = (DialogListener) activity;
			}
			else
			{
				listener = null;
			}
		}
		return listener;
	}

	public void onViewsBound()
	{
	}

	/**
	 * Shows the dialog in the target's own fragment manager, tagged with its request code; with no
	 * target set it throws.
	 */
	public final void showForTarget()
	{
		final Fragment target = getTargetFragment();
		if (target != null)
		{
			super.show(target.getFragmentManager(), tagFor(getTargetRequestCode()));
		}
		else
		{
			throw new IllegalStateException("Set target fragment");
		}
	}

	public final void show(FragmentManager fm)
	{
		super.show(fm, tagFor(getTargetRequestCode()));
	}

	/**
	 * Request code 7 gives "Dialog 7"; a dialog with no target has code 0, so all such dialogs
	 * share the tag "Dialog 0".
	 */
	public static String tagFor(int targetRequestCode)
	{
		return "Dialog " + targetRequestCode;
	}

	@Override
	public void dismiss()
	{
		// A fragment that isn't added has no fragment manager, and dismissing it is then skipped.
		if (getFragmentManager() != null)
		{
			super.dismiss();
		}
	}

	/**
	 * Subclasses return the whole content; buttons are found in it by the ids PositiveButton,
	 * NeutralButton, NegativeButton and buttonPanel.
	 */
	protected abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
}
