/*
 * Hosts one WebView screen that loads a bundled asset page named by an intent extra, restores
 * saved WebView state, or loads a configured start URL, and keeps the WebView in step with the
 * activity lifecycle. A chrome client grants database quota and answers geolocation prompts,
 * parking the WebView's callback in fields until the runtime permission result arrives in
 * onRequestPermissionsResult. A view client tracks currentUrl and isPageLoading, which drive the
 * refresh menu item, and routes each navigation: internal links and known schemes go out through
 * intents, web URLs stay in the WebView, and a failed load of the current page blanks it and
 * offers a retry dialog. lastUrl keeps the last routed target so a later about:blank navigation
 * can re-route or reload it.
 */
package com.ixlerel.dev354025.app687698;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Activity whose whole content is a WebView plus a content ad layout, with a refresh item in the
 * options menu.
 */
public class Custompage_1587436591_af1ca472cb extends AndromoActivity {

    WebView webView;
    MenuItem refreshMenuItem;
    /**
     * -1 marks a color not yet resolved; onCreate fills it from ThemeResolver only while it still
     * holds -1.
     */
    int windowColor = -1;
	private int pendingValue = -1;
    /**
     * When true, routeUrl sends any unrecognised non-web scheme out through
     * IntentFactory.toExternalUri, and every path in that block returns, so the asset and
     * about:blank checks further down run only when this is false. When false, sms and smsto links
     * go through launchIntentForUri instead.
     */
    private boolean useExternalSchemes = true;
	/**
	 * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it because
	 * the menu can be created after a load has already started.
	 */
	private boolean isPageLoading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and the chrome client denies every
	 * origin that asks.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch for built-in zoom, zoom support, overview mode and wide viewport together; the
	 * on-screen zoom buttons stay hidden either way.
	 */
	private boolean zoomEnabled = true;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * Requested together under request code 1, the same code onRequestPermissionsResult matches.
     */
    private static final String [] locationPermissions = {
    	Manifest.permission.ACCESS_FINE_LOCATION,
    	Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so one helper is shared by every instance; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentNavHelper parentNavHelper = new AndromoActivity.ParentNavHelper();

	@Override
	protected boolean isDetailActivity() {
		return false;
	}



    /**
     * Calls a no-argument WebView method by reflection, ignoring failures.
     * @param method name of the WebView method
     */
	private void invokeWebViewMethod(String method) {
		// webView can be null here because onRenderProcessGone destroys and clears it. getMethod
		// is called with no parameter types, so only a public no-argument method of that name
		// matches, and a missing or failing method is silently skipped.
		if (webView != null) {
            try {
                Method m = WebView.class.getMethod(method);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
		}
	}

    /**
     * Expands the refresh item's action view while a page loads; onPageFinished collapses it. Does
     * nothing until onCreateOptionsMenu has stored the item.
     */
    protected final void updateRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage_1587436591_af1ca472cb_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if (windowColor == -1) {
            windowColor = com.ixlerel.dev354025.app687698.ThemeResolver.resolveColor(this);
        }

		setToolbarTitle(R.string.Custompage_1587436591_af1ca472cb_activity_title);

		// The sync manager must exist before onResume, onPause and onPageFinished call
		// CookieSyncManager.getInstance(), so it is created before any of those can run.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new CustomWebChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
            // the permission check is done when onGeolocationPermissionsShowPrompt is called. Fine/coarse location is checked there.
		}
		
		webView.setWebViewClient(new CustomWebViewClient());
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases go under the app's own data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		
		CookieManager cm = CookieManager.getInstance();
		// Cookies are accepted for web pages and for file-scheme pages, which matters because
		// asset pages load from file URLs.
		cm.setAcceptCookie(true); 
		CookieManager.setAcceptFileSchemeCookies(true);
		// On Lollipop and later, mixed HTTP content on HTTPS pages uses compatibility mode and
		// third-party cookies are accepted for this WebView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			cm.setAcceptThirdPartyCookies(webView, true);
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// zoom
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Downloads are handed to an ACTION_VIEW intent typed with the server's MIME type; if no
		// activity accepts it, IntentLauncher.openUrl gets the raw URL instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition,
				String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentLauncher.openUrl(webView.getContext(), url);
				}
			}
		});

		// getStringExtra returns null when the extra is absent, so the check below tests both null
		// and empty.
		String navPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navPage = intent.getStringExtra("com.ixlerel.dev354025.app687698.NAVIGATION_PAGE");
		}
		
		// Precedence: a navigation extra wins, then saved WebView state, then the start URL string
		// resource.
		if (navPage == null || navPage.equals("")) {
			// try reloading webview state
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Custompage_1587436591_af1ca472cb_webview_content));
			}
		} else {
			String url = "file:///android_asset/Custompage_1587436591_af1ca472cb".concat(navPage);
			webView.loadUrl(url);
		}
		
		// * Layout: contentAdLayout
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The item is cached for updateRefreshItem; if loading began before the menu existed, it
        // is expanded now so the indicator still shows.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (isPageLoading) {
            updateRefreshItem();
        }
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
		// Repeats the same content ad load as onCreate into the same layout.
		super.onDelayedAdLoad();
		// * Layout: contentAdLayout
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy() {
		// Skips destroy when onRenderProcessGone has already destroyed and cleared the WebView.
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through the WebView history first and leaves the activity only when there is
        // no earlier page, or no WebView after its render process is gone.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		if (id == R.id.refresh) {
            if (webView != null) {
                // currentUrl is preferred over reload because after a failed load the view shows
                // about:blank, which onPageStarted never stores; reload would only reload the
                // blank page, while currentUrl still holds the page that failed.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
        // The WebView is paused by reflection and cookie sync stops; clearing isResumed stops
        // handleLoadError from opening its dialog while the activity is paused.
        invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		isResumed = false;
	}

	/**
	 * True between onResume and onPause; gates the connection error dialog.
	 */
	private boolean isResumed;
	/**
	 * Last URL whose load started, other than about:blank; refresh and the retry dialog reload it.
	 */
	private String currentUrl;
	/**
	 * The geolocation prompt waiting on a runtime permission request, with its origin; both are
	 * set in the chrome client and consumed once here.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		boolean handled = false;
		// Code 1 matches the requestPermissions calls in the chrome client. An empty grantResults,
		// as when the request is interrupted, counts as denied, and one denial denies the origin:
		// GRANTED then DENIED gives false. The last argument false keeps the WebView from
		// retaining the decision.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean allGranted = true;
			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allGranted = false;
						break;
					}
				}
			} else {
				allGranted = false;
			}
			pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
			handled = true;
			// Cleared so a later result with code 1 and no pending prompt falls through to the
			// base class.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		}
		if (!handled) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}


	@Override
	public void onResume() {
		super.onResume();
        // Mirrors onPause: resumes the WebView by reflection, restarts cookie sync and re-enables
        // the error dialog.
        invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		isResumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Writes the WebView history into the same bundle that onCreate restores from when no
			// navigation extra is given.
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

    final class CustomWebChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimated size whatever the current or total quota: an estimate of
            // 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            // Both fine and coarse location must already be granted for the origin to be allowed
            // at once.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage_1587436591_af1ca472cb.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.ContextCompat.checkSelfPermission(Custompage_1587436591_af1ca472cb.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            } else {
                // Stored before asking because the answer arrives later, in
                // onRequestPermissionsResult or one of the dialog listeners below.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;
                // A rationale dialog is shown when either permission has been refused before. OK
                // requests the permissions and leaves the callback for onRequestPermissionsResult;
                // Cancel or dismissing the dialog denies the origin directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage_1587436591_af1ca472cb.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Custompage_1587436591_af1ca472cb.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String message = getString(R.string.location_permission_request);
                    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Custompage_1587436591_af1ca472cb.this, locationPermissions, 1);
                                    return;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Custompage_1587436591_af1ca472cb.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener)
                            .create().show();
                } else {
                    ActivityCompat.requestPermissions(Custompage_1587436591_af1ca472cb.this, locationPermissions, 1);
                }
            }
        }
    }
	
	final class CustomWebViewClient extends WebViewClient {
		/**
		 * Last target routed or launched; read only by the about:blank branch of routeUrl.
		 */
		String lastUrl = "";

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
            isPageLoading = false;
			if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			CookieSyncManager.getInstance().sync();

			// Clearing history once the blank page finishes leaves canGoBack false, so Back does
			// not step back into the failed page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so currentUrl keeps the page that failed, which refresh and
			// Retry reload.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
            isPageLoading = true;
			updateRefreshItem();
		}

        private void handleLoadError(WebView view, String url) {
            // Only an error for the page currently loading triggers this; a failing image or
            // script has a different URL and is ignored.
            if (currentUrl != null && currentUrl.equals(url)) {

                // on a load error of the current page, blank the view and show a reconnect dialog
                view.loadUrl("about:blank");

                // The dialog is shown only while the activity is in the foreground and not
                // finishing; the blank page is loaded either way.
                if (isResumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(Custompage_1587436591_af1ca472cb.this);
                    alertDialogBuilder.setTitle("No Internet connection");
                    alertDialogBuilder.setMessage("Please check your connection and try again.");

                    alertDialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });

                    alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Both onReceivedError overloads funnel into handleLoadError with the failing URL.
            handleLoadError(view, request.getUrl().toString());
        }

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleLoadError(view, failingUrl);
		}

		@Override
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// The view is destroyed and cleared, which is why the other methods check webView for
			// null. Returning true tells the system the crash was handled, so the app process is
			// not killed.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}


		@Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
	        return super.shouldInterceptRequest(view, url);
        }

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Both overloads share routeUrl; true means the app took the navigation and the
			// WebView must not load it.
			return routeUrl(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed so the WebView loads nothing.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

            return routeUrl(view, Uri.parse(url));
		}

        /**
         * Order matters: internal links first, then tel always, sms and smsto only when external
         * schemes are off, then mailto, geo, market and vnd.youtube, then the external or web
         * branch. Each number passed to IntentFactory.buildUri is used as given.
         */
        private final boolean routeUrl(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();
            if (UrlUtils.isInternalLink(uri)) {
                // A failed internal link shows a toast but still returns true, so the WebView
                // never tries to load it.
                if (!IntentLauncher.openInternalLink(Custompage_1587436591_af1ca472cb.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // tel links are turned into a dial URI by UrlUtils.toDialUri before the intent is
                // built.
                launchActivityIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            if (!useExternalSchemes) {
                if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                    launchIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
                    return true;
                }
            }

            if ("mailto".equals(scheme)) {
                launchActivityIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                launchActivityIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                launchActivityIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                launchActivityIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            if (useExternalSchemes) {
                // open other links externally
                Uri intentUri = null;
                String intentUrl = null;
                try {
                    // Web URLs return false so the WebView loads them itself; any other scheme is
                    // converted and opened outside, with a toast when no app accepts it.
                    if (UrlUtils.isWebUrl(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    intentUri = IntentFactory.toExternalUri(uri);
                    intentUrl = intentUri.toString();
                    try {
                        IntentLauncher.openUrl(view.getContext(), intentUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUrl;
                    return true;
                } catch (Exception e) {
                    //continue
                }
                if (UrlUtils.isWebUrl(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                } else if (intentUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = intentUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                }
            }

            // This asset URL is loaded by the WebView itself.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            // "about:blank" is loaded after a failed load, so route or reload the cached last url.
            if ("about:blank".equalsIgnoreCase(url)) {
                boolean allow = false;

                Uri uriLastUrl = Uri.parse(lastUrl);
                if (uriLastUrl != null) {
                    final String schemeLastUrl = uriLastUrl.getScheme();
                    // When the last target used one of these schemes, routing it again relaunches
                    // its intent; any other last URL is reloaded in the WebView. Either way true
                    // is returned, so about:blank is not loaded by this path.
                    if ("andromo".equals(schemeLastUrl) ||
                            "tel".equals(schemeLastUrl) ||
                            "mailto".equals(schemeLastUrl) ||
                            "geo".equals(schemeLastUrl) ||
                            "market".equals(schemeLastUrl) ||
                            "vnd.youtube".equals(schemeLastUrl) ||
                            "sms".equals(schemeLastUrl) ||
                            "smsto".equals(schemeLastUrl)
                    ) {
                        allow = true;
                    }
                }
                if (allow) {
                    routeUrl(view, uriLastUrl);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Any other URL is recorded and loaded by the WebView.
            lastUrl = url;
            return false;
        }
		
		private boolean launchActivityIntent(String action, Uri uri, int errorMsgResId) {
            // lastUrl is set before launching, so the about:blank branch can relaunch it even if
            // this attempt fails. Any exception is caught, and an errorMsgResId of 0 suppresses
            // the toast.
            lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMsgResId != 0) {
					Toast.makeText(getApplicationContext(), errorMsgResId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		private boolean launchIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
			try {
				// The intent comes from IntentLauncher.buildIntent with the scheme; any failure
				// shows the generic no-app toast and returns false.
				Intent intent = IntentLauncher.buildIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				// no apps found to handle this uri
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
	}
}
