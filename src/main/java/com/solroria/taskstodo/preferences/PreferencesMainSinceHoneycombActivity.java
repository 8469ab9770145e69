/*
 * Builds the header-based preferences screen for API level 11 and later. onBuildHeaders loads the
 * headers from XML, keeps the list and remembers the first normal header as the one to open first.
 * setListAdapter replaces whatever adapter it is given with a HeaderAdapter over that same list.
 * The adapter sorts each header into group, normal or external-app (the two sync entries), and
 * draws and enables rows by that type. isValidFragment limits the fragments that headers may
 * launch to PreferencesFragment.
 */
package com.solroria.taskstodo.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.solroria.taskstodo.R;
import com.solroria.util.AppConfig;

import java.util.ArrayList;
import java.util.List;

@TargetApi(11)
public class PreferencesMainSinceHoneycombActivity extends SherlockPreferenceActivity {

    /**
     * Stays null until onBuildHeaders finds a normal header. Until then the platform's own choice
     * is used.
     */
    private PreferenceActivity.Header initialHeader = null;

	/**
	 * Replaces the platform's header list adapter so it can draw three kinds of rows: group
	 * separators, normal headers, and the two sync headers, which are enabled only in a pro
	 * build.
	 */
	private static final class HeaderAdapter extends ArrayAdapter<PreferenceActivity.Header> {
		/**
		 * These codes serve both as the header classification and as list view types. Reporting
		 * three view types lets the list keep a separate recycle pool per type, which is what lets
		 * getView reuse a convertView's holder without checking its layout.
		 */
		static final int HEADER_TYPE_GROUP = 0;
		static final int HEADER_TYPE_NORMAL = 1;
		static final int HEADER_TYPE_EXTERNAL_APP = 2;
		static final int HEADER_TYPE_COUNT = HEADER_TYPE_EXTERNAL_APP + 1;

		protected static final class ViewHolder {
			ImageView icon;
			TextView title;
			TextView summary;
		}

		/**
		 * The checks run in order. A header with neither fragment nor intent is a group, and so is
		 * one whose arguments set isCategoryHeader. Only after that is the id compared: the two
		 * sync ids are external-app and everything else is normal. For example, a header with a
		 * fragment, the GTaskPreferences id and no arguments is EXTERNAL_APP.
		 */
		static int getHeaderType(final PreferenceActivity.Header header) {
			if((header.fragment == null) && (header.intent == null))
				return HEADER_TYPE_GROUP;
			else if(((header.fragmentArguments != null) && (header.fragmentArguments.getBoolean("isCategoryHeader")))) {
				return HEADER_TYPE_GROUP;
			}
		    else if ((header.id != R.id.ToodledoPreferences) && (header.id != R.id.GTaskPreferences)) {
		        return HEADER_TYPE_NORMAL;
		    }
		    else {
		    	return HEADER_TYPE_EXTERNAL_APP;
		    }
		}

		private final LayoutInflater inflater;

		public HeaderAdapter(final Context context, final List<PreferenceActivity.Header> objects) {
			super(context, 0, objects);
			// Fetched once so getView does not look up the service for every row.
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public final boolean areAllItemsEnabled() {
			return false; // Because headers are enabled individually
		}

		@Override
		public final int getViewTypeCount() {
			return HEADER_TYPE_COUNT;
		}

		@Override
		public final int getItemViewType(final int position) {
			return getHeaderType(getItem(position));
		}

		@Override
		public final boolean hasStableIds() {
            return true;
        }

		@Override
		public final boolean isEnabled(final int position) {
			// Group headers are never enabled, normal ones always are, and external-app headers
			// are enabled only in a pro build.
			final int headertype = getItemViewType(position);
			boolean ret = (headertype == HEADER_TYPE_NORMAL);
			if(!ret) {
				ret |= (headertype == HEADER_TYPE_EXTERNAL_APP) && AppConfig.isProBuild();
			}
			return ret;
		}

		@Override
		public final View getView(final int position, final View convertView, final ViewGroup parent) {
			final PreferenceActivity.Header header = getItem(position);
			final int headerType = getHeaderType(header);
			View view = null;
			ViewHolder holder = null;

			// A new row is built only when nothing can be recycled. Group rows are a plain
			// separator-styled TextView with no inflated layout, so only the holder's title is set
			// for them.
			if(convertView == null) {
				holder = new ViewHolder();
				switch(headerType) {
				case HEADER_TYPE_GROUP:
					// Group headers are shown as a separator-styled TextView
					final TextView tv = new TextView(getContext(), null, android.R.attr.listSeparatorTextViewStyle);
					view = tv;
					holder.title = tv;
					break;
				case HEADER_TYPE_NORMAL:
                    view = this.inflater.inflate(R.layout.preference_header_item, parent, false);
                    holder.icon = (ImageView)view.findViewById(R.id.icon);
                    holder.title = (TextView)view.findViewById(R.id.title);
                    holder.summary = (TextView)view.findViewById(R.id.summary);
					break;
				case HEADER_TYPE_EXTERNAL_APP:
                    view = this.inflater.inflate(R.layout.preference_header_item, parent, false);
                    holder.icon = (ImageView)view.findViewById(R.id.icon);
                    holder.title = (TextView)view.findViewById(R.id.title);
                    holder.summary = (TextView)view.findViewById(R.id.summary);
					break;
				}
				if(view != null) {
					view.setTag(holder);
				}
			}
			else {
				// Because getItemViewType reports the header type, a recycled view always comes
				// from a row of the same type, so its tag holds the matching holder.
				view = convertView;
				holder = (ViewHolder)convertView.getTag();
			}

			// All view fields must be updated every time, because the view may be recycled
			switch(headerType) {
			case HEADER_TYPE_GROUP:
				holder.title.setText(header.getTitle(getContext().getResources()));
				break;
			case HEADER_TYPE_NORMAL:
				//fall through
			case HEADER_TYPE_EXTERNAL_APP:
				holder.icon.setImageResource(header.iconRes);
				holder.title.setText(header.getTitle(getContext().getResources()));
	            final CharSequence summary = header.getSummary(getContext().getResources());
	            // An empty summary hides the summary view rather than leaving it blank. Setting
	            // visibility both ways stops a recycled row from keeping the previous header's
	            // summary.
	            if (!TextUtils.isEmpty(summary)) {
	                holder.summary.setVisibility(View.VISIBLE);
	                holder.summary.setText(summary);
	            } else {
	                holder.summary.setVisibility(View.GONE);
	            }
				break;
			}

			return view;
		}
	}

	private List<PreferenceActivity.Header> headers = null;

	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public PreferenceActivity.Header onGetInitialHeader() {
    	// Falls back to the platform's choice when no normal header was found.
    	return this.initialHeader != null ? this.initialHeader : super.onGetInitialHeader();
    }

    @Override
    public void onBuildHeaders(final List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.preferences_headers, target);
        // Group and sync headers are skipped, so the first normal header in XML order is the one
        // opened first.
        for(PreferenceActivity.Header header : target) {
        	if(HeaderAdapter.getHeaderType(header) == HeaderAdapter.HEADER_TYPE_NORMAL) {
        		//set first selectable header as initial header
        		this.initialHeader = header;
        		break;
        	}
        }

        // Keeps the very list the platform filled, so setListAdapter wraps the same headers
        // instead of copying them.
        this.headers = target;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

	@Override
	public void setListAdapter(final ListAdapter adapter) {
		// If headers were not built yet, they are copied out of the supplied adapter, whose items
		// are cast to Header. Once the list exists, the supplied adapter's contents are ignored.
		if(this.headers == null) {
			this.headers = new ArrayList<PreferenceActivity.Header>();
			for(int i = 0; i < adapter.getCount(); i++) {
				this.headers.add((PreferenceActivity.Header)adapter.getItem(i));
			}
		}
		// Always use our own adapter instead of the one provided
		super.setListAdapter(new HeaderAdapter(this, this.headers));
	}

	@Override
	protected boolean isValidFragment(final String fragmentName) {
		// Only an exact match on PreferencesFragment's class name is accepted; a header naming any
		// other fragment is refused.
		return PreferencesFragment.class.getName().equals(fragmentName);
	}
    
}
