/*
 * Renders HTML templates into a WebView from a raw resource or from given text, filling
 * placeholders with app details and keeping or dropping marked sections by build type. install
 * sets this client and loads a fixed initial URL through loadPage. Links into the raw resource
 * folder are rendered the same way, and other links go to an ACTION_VIEW intent when an app can
 * open them. Market links that fail to load show a toast and open a web store URL instead.
 */
package com.solroria.html;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.solroria.util.AppConfig;
import com.solroria.util.IdUtils;
import com.solroria.util.Logger;
import com.solroria.util.ResourceReader;
import com.solroria.util.app.App;
import com.solroria.utils.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public final class TemplateWebViewClient extends WebViewClient
{
	/**
	 * This URL lies in the raw folder, so relative links in the first page resolve beside the
	 * other raw resources.
	 */
	private static final String INITIAL_URL = "file:///android_res/raw/__INITIAL__";
	private static final String RAW_RES_PATH = "file:///android_res/raw/";
	private final Context context;
	/**
	 * Set to true in the only constructor.
	 */
	private final boolean externalLinks;
	private final CharSequence text;
	private final int rawResId;

	private TemplateWebViewClient(Context context, int rawResId, CharSequence text)
	{
		this.context = context;
		this.rawResId = rawResId;
		this.text = text;
		this.externalLinks = true;
	}

	@Override
	public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
	{
		Logger.debug("shouldInterceptRequest " + url);
		// Only the page itself is the template; its other requests load as they are.
		final InputStream stream = INITIAL_URL.equals(url) ? openStream(INITIAL_URL) : null;
		return stream != null ? new WebResourceResponse("text/html", "utf-8", stream) : null;
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		Logger.debug("shouldOverrideUrlLoading " + url);
		// Raw resource links are rendered here rather than loaded as plain files, so their
		// placeholders get filled.
		if (url.startsWith(RAW_RES_PATH))
		{
			loadPage(view, url);
			return true;
		}
		// Returning false when no app takes the link lets the WebView load it itself.
		if (externalLinks && startViewIntent(url))
		{
			return true;
		}
		return false;
	}


	@Override
	public final void onReceivedError(WebView view, int errorCode, String description, String url)
	{
		Logger.debug("shouldOverrideUrlLoading " + url);
		// Rendered pages that fail to load are rendered and loaded again.
		if (url.startsWith(RAW_RES_PATH) || INITIAL_URL.equals(url))
		{
			loadPage(view, url);
			return;
		}

		if (url.startsWith("market://"))
		{
			final String webUrl;
			Toast.makeText(context, R.string.DialogFragmentHTML_NoPlayStore, Toast.LENGTH_LONG).show();
			view.goBack();

			if (url.startsWith("market://details"))
			{
				webUrl = "http://play.google.com/store/apps/" + url.substring("market://".length());
			}
			else if (url.startsWith("market://search"))
			{
				webUrl = "http://play.google.com/store/" + url.substring("market://".length());
			}
			else
			{
				webUrl = null;
			}

			if (webUrl != null)
			{
				startViewIntent(webUrl);
			}
		}
		else
		{
			super.onReceivedError(view, errorCode, description, url);
		}
	}

	private boolean startViewIntent(String url)
	{
		Logger.debug("Trigger " + url);

		final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The intent carries the app's package as the browser application id.
		i.addCategory(Intent.CATEGORY_BROWSABLE);
		i.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
		try
		{
			context.startActivity(i);
			return true;
		}
		catch (ActivityNotFoundException e)
		{
			return false;
		}
	}

	private String readRawResource(String url)
	{
		// Looks up the raw resource id by file name, dropping the five-character extension
		final String rawFileName = url.substring(RAW_RES_PATH.length(), url.length() - 5);
		try
		{
			// A URL ending in help.html reads field help of the package's R$raw class; any
			// failure, such as no such field, is logged and gives null.
			final int id = Class.forName(context.getPackageName() + ".R$raw").getField(rawFileName).getInt(null);
			return ResourceReader.readRawResource(context, id);
		}
		catch (Exception e)
		{
			Logger.error(e);
			return null;
		}
	}

	private String renderTemplate(String url)
	{
		final String template;
		if (INITIAL_URL.equals(url))
		{
			template = IdUtils.toStringOrNull(rawResId != 0
					? (ResourceReader.readRawResource(context, rawResId))
					: (text));
		}
		else
		{
			template = readRawResource(url);
		}

		if (template == null)
		{
			return null;
		}

		String result = template;
		// replaceAll takes regular expressions, so the braces are escaped.
		result = result.replaceAll("\\{app-version\\}", AppConfig.getVersionName());
		result = result.replaceAll("\\{app-package\\}", App.getAppPackageName());
		result = result.replaceAll("\\{app-name\\}", App.getAppName());
		result = result.replaceAll("\\{app-name-pro\\}", AppConfig.getAppLabel());
		result = result.replaceAll("\\{app-package-pro\\}", AppConfig.getProPackageName());
		result = result.replaceAll("\\{app-name-encoded\\}", Uri.encode(App.getAppName()));
		result = result.replaceAll("\\{app-name-uppercase\\}", App.getAppName().toUpperCase(Locale.getDefault()));


		// (?s) lets a section span lines, and the lazy .*? pairs each start marker with the
		// nearest end marker. A free build deletes pro sections along with their markers and keeps
		// free sections with only the markers removed; a pro build does the reverse.
		result = result.replaceAll("(?s)\\{comment_start_if_pro\\}(.*?)\\{comment_end_if_pro\\}", AppConfig.isFreeBuild() ? "" : "$1");
		result = result.replaceAll("(?s)\\{comment_start_if_free\\}(.*?)\\{comment_end_if_free\\}", AppConfig.isFreeBuild() ? "$1" : "");
		result = result.replaceAll("\\{purchase_status\\}", AppConfig.getLicenseSuffix());
		AppConfig.shouldShowProLinks();
		// No-pro-link sections are always kept; only their markers are removed.
		result = result.replaceAll("(?s)\\{comment_start_if_no_pro_link\\}(.*?)\\{comment_end_if_no_pro_link\\}", "$1");
		return result;
	}

	private InputStream openStream(String url)
	{
		final CharSequence content = renderTemplate(url);
		ByteArrayInputStream result;

		if (content != null)
		{
			try
			{
				// The bytes use the utf-8 charset that shouldInterceptRequest names in its
				// response.
				result = new ByteArrayInputStream(content.toString().getBytes("utf-8"));
			}
			catch (UnsupportedEncodingException e)
			{
				Logger.error(e);
				result = null;
			}
		}
		else
		{
			result = null;
		}

		return result;
	}

	private void loadPage(WebView view, String url)
	{
		// The page's own URL serves as both base and history URL, so relative links and back
		// navigation refer to it.
		view.loadDataWithBaseURL(url, renderTemplate(url), "text/html", "utf-8", url);
	}

	public static void install(Context context, WebView view, int rawResId, CharSequence text)
	{
		view.forceLayout();

		// A non-zero rawResId wins; otherwise the given text becomes the first template.
		final TemplateWebViewClient client = new TemplateWebViewClient(context,rawResId,text);

		view.setWebViewClient(client);
		client.loadPage(view,INITIAL_URL);
	}
}
