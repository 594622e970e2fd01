/*
 * Hosts one WebView workspace that is held to a single configured server origin, and builds its
 * toolbar, status line and recovery panel in code. onCreate builds the views and creates helpers
 * for downloads, attachments, microphone and startup updates. The helpers read the current WebView
 * and origin through suppliers. onCreate then loads the stored origin and opens the workspace.
 * Every request and navigation passes through OriginPolicy or PublicPagePolicy in the
 * WebViewClient, and a main-frame failure sets loadFailed and shows the recovery panel. The
 * clearingSession flag stops nearly every action while cookies and storage are wiped, which ends
 * in recreate(). disposeWebView is the one teardown path, and it also resets the helpers.
 */
package com.valtelin.propertymanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerClient;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URI;

public class MainActivity extends Activity {
    /**
     * PREFS names the private preferences file. ORIGIN_KEY holds the server address as a string
     * and is written only by clearSession when the server is switched.
     */
    private static final String PREFS = "valtelin_workspace";
    private static final String ORIGIN_KEY = "workspace_origin";

    private LinearLayout root;
    private ImageButton backButton;
    private WebView web;
    private TextView status;
    private LinearLayout recovery;
    private Button retryButton;
    /**
     * Volatile because shouldInterceptRequest, which WebView calls off the UI thread, reads it
     * through permittedRequest. Null means no usable server is configured, and createWorkspace and
     * openWorkspace then do nothing.
     */
    private volatile URI origin;
    /**
     * Holds the last failed main-frame URL, but only when it was an in-scope GET. Null disables
     * the Retry button.
     */
    private String retryUrl;
    /**
     * True only while the status line shows the connecting text. This keeps hideLoadingStatus from
     * erasing an error message shown after the load began.
     */
    private boolean loadingStatus;
    /**
     * Set by any main-frame failure. It keeps onPageFinished from hiding the error, sends refresh
     * through retry or home, and blocks attachments and the microphone through their suppliers.
     */
    private boolean loadFailed;
    /**
     * Set when the microphone helper asks for the WebView to be torn down. onResume then rebuilds
     * the workspace at resumeAfterMicrophoneUrl.
     */
    private boolean resumeAfterMicrophone;
    private String resumeAfterMicrophoneUrl;
    private PrivateDownloads downloads;
    private AttachmentChooser attachments;
    private MicrophoneAccess microphone;
    private StartupUpdates updates;
    private BackNavigation33 backNavigation;
    /**
     * Volatile for the same reason as origin. While it is true, intercepted requests get a blocked
     * response and UI actions return early.
     */
    private volatile boolean clearingSession;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window contents out of screenshots and off non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        root = new LinearLayout(this);
    	root.setOrientation(LinearLayout.VERTICAL);
    	// Pads the root by the system window insets so the toolbar and WebView are not drawn under
    	// the system bars. The insets are returned unconsumed.
    	root.setOnApplyWindowInsetsListener((view, insets) -> {
    		view.setPadding(
    				insets.getSystemWindowInsetLeft(),
    				insets.getSystemWindowInsetTop(),
    				insets.getSystemWindowInsetRight(),
    				insets.getSystemWindowInsetBottom());
    		return insets;
    	});

    	LinearLayout toolbar = new LinearLayout(this);
    	toolbar.setGravity(Gravity.CENTER_VERTICAL);
    	toolbar.setBackgroundColor(Color.rgb(24, 46, 75));
    	toolbar.setPadding(dp(16), dp(8), dp(8), dp(8));

    	TextView title = new TextView(this);
    	title.setText(R.string.app_name);
    	title.setTextSize(19);
    	title.setTextColor(Color.rgb(235, 213, 171));
    	title.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
    	title.setLetterSpacing(0.015f);
    	title.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_toolbar_home, 0, 0, 0);
    	title.setCompoundDrawablePadding(dp(9));
    	title.setPadding(0, dp(4), dp(8), dp(4));
    	toolbar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    	// The action checks canGoBack again instead of trusting the button's enabled state, which
    	// syncBackNavigation updates only at certain callbacks.
    	backButton = addIconButton(toolbar, R.id.toolbar_back, R.drawable.ic_toolbar_back,
    			R.string.toolbar_back, () -> { if (!clearingSession && web != null && web.canGoBack()) web.goBack(); });
    	addIconButton(toolbar, R.id.toolbar_refresh, R.drawable.ic_toolbar_refresh,
    			R.string.toolbar_refresh, this::reloadWorkspace);
    	// Created with an empty action and given its real listener on the next line, because the
    	// lambda needs menuButton as the popup anchor and cannot refer to the local inside its own
    	// initializer.
    	ImageButton menuButton = addIconButton(toolbar, R.id.toolbar_settings, R.drawable.ic_toolbar_settings,
    			R.string.toolbar_settings, () -> {});
    	menuButton.setOnClickListener(view -> showSettingsMenu(menuButton));
    	root.addView(toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
    			LinearLayout.LayoutParams.WRAP_CONTENT));

    	status = new TextView(this);
    	status.setId(R.id.workspace_status);
    	status.setTextSize(13);
    	status.setTextColor(Color.rgb(25, 50, 73));
    	status.setBackgroundColor(Color.rgb(245, 247, 250));
    	status.setPadding(dp(14), dp(8), dp(14), dp(8));
    	// A polite live region makes screen readers announce status changes without interrupting
    	// speech in progress.
    	status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    	status.setVisibility(View.GONE);
    	root.addView(status);
    	// The recovery panel is added before any WebView, so it sits above the workspace. The
    	// WebView is appended later and fills the remaining height.
    	createRecoveryPanel();
        // The helpers get suppliers rather than values, so they always see the current origin and
        // WebView, which change when the view is disposed or rebuilt.
        downloads = new PrivateDownloads(this, () -> origin, this::showStatus);
        attachments = new AttachmentChooser(this, () -> web, () -> origin,
        		() -> !clearingSession && !loadFailed, this::showStatus);
        // When the microphone helper needs a fresh WebView, this keeps the current URL only if it
        // is still permitted, marks a pending resume and disposes the view. onResume performs the
        // rebuild.
        microphone = new MicrophoneAccess(this, () -> web, () -> origin,
        		() -> !clearingSession && !loadFailed, this::showStatus, () -> {
    		String url = web == null ? null : web.getUrl();
    		resumeAfterMicrophoneUrl = permitted(url) ? url : null;
    		resumeAfterMicrophone = true;
    		disposeWebView();
    	});
        setContentView(root);
        // Restoring the consumed flag from saved state means a recreated activity does not show
        // the update prompt again. onSaveInstanceState writes the flag.
        updates = new StartupUpdates(this, savedInstanceState != null
        		&& savedInstanceState.getBoolean(StartupUpdates.SAVED_PROMPT));
        updates.start();

        // This runs before backNavigation exists, so only the toolbar button is updated. No
        // WebView exists yet, so back stays disabled either way.
        syncBackNavigation();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) backNavigation = new BackNavigation33(this);
    	SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    	// A stored value is used whenever the key exists, even if that value is empty. The
    	// built-in default is used only before any server was ever saved. If configured returns
    	// null, only the status prompt is shown.
    	String savedOrigin = prefs.contains(ORIGIN_KEY) ? prefs.getString(ORIGIN_KEY, "")
    			: "https://server.example/valtelin-propertymanagement/";
    	origin = OriginPolicy.configured(savedOrigin, false);
    	if (origin == null) {
    		showStatus("请先连接 Valtelin 服务器\n打开「设置 → 服务器地址」，输入公司的 HTTPS 地址。"
    				+ "可包含公司提供的应用路径，不能包含账号、密码、查询参数或片段。");
    	} else {
        createWorkspace();
    	}
    }

    /**
     * An empty 403 response, which interception returns so that a blocked request never reaches
     * the network.
     */
    private static WebResourceResponse blockedResponse() {
        return new WebResourceResponse("text/plain", "UTF-8", HttpURLConnection.HTTP_FORBIDDEN, "Blocked",
        		java.util.Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Converts dp to pixels and rounds. For example, 16 at density 2.75 gives 44.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * The navigation-level scope check against the current origin, used for page URLs, retries and
     * entry points.
     */
    private boolean permitted(String url) {
    	return OriginPolicy.allows(url, origin, false);
    }

    /**
     * The per-request check, which also weighs the main-frame flag and HTTP method. It runs for
     * every resource and service-worker request.
     */
    private boolean permittedRequest(android.webkit.WebResourceRequest request) {
    	return PublicPagePolicy.allowsRequest(request.getUrl().toString(), origin, false,
    			request.isForMainFrame(), request.getMethod());
    }

    /**
     * Builds a 48dp square button and uses the label both as the content description and as the
     * tooltip.
     */
    private ImageButton addIconButton(LinearLayout row, int id, int drawable, int label, Runnable action) {
    	ImageButton button = new ImageButton(this);
    	button.setId(id);
    	button.setImageResource(drawable);
    	button.setBackgroundResource(R.drawable.toolbar_icon_background);
    	button.setPadding(dp(12), dp(12), dp(12), dp(12));
    	button.setContentDescription(getString(label));
    	button.setTooltipText(getString(label));
    	button.setOnClickListener(view -> action.run());
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(48), dp(48));
    	params.setMarginStart(dp(2));
    	row.addView(button, params);
    	return button;
    }

    /**
     * Resets loadingStatus, so any message replaces the connecting notice and hideLoadingStatus
     * will leave it in place.
     */
    private void showStatus(String message) {
    	loadingStatus = false;
    	status.setText(message);
    	status.setVisibility(View.VISIBLE);
    }

    /**
     * Hides recovery because a new navigation has begun. loadingStatus is set after showStatus
     * because showStatus clears it.
     */
    private void showLoadingStatus() {
    	hideRecovery();
    	showStatus(getString(R.string.workspace_connecting));
    	loadingStatus = true;
    }

    private void hideLoadingStatus() {
    	if (!loadingStatus) return;
    	loadingStatus = false;
    	status.setText("");
    	status.setVisibility(View.GONE);
    }

    /**
     * Retry reloads retryUrl and Home reopens the entry point. The panel stays hidden until a
     * main-frame failure calls showRecovery.
     */
    private void createRecoveryPanel() {
        recovery = new LinearLayout(this);
        recovery.setId(R.id.recovery_panel);
        recovery.setOrientation(LinearLayout.VERTICAL);
        recovery.setPadding(dp(20), dp(16), dp(20), dp(16));
        recovery.setBackgroundColor(Color.rgb(245, 247, 250));

        TextView title = new TextView(this);
        title.setText(R.string.recovery_title);
        title.setTextSize(20);
        title.setTextColor(Color.rgb(24, 46, 75));
        title.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        recovery.addView(title);

        TextView hint = new TextView(this);
        hint.setText(R.string.recovery_hint);
        hint.setTextSize(14);
        hint.setTextColor(Color.rgb(49, 69, 91));
        hint.setPadding(0, dp(8), 0, dp(8));
        recovery.addView(hint);

        retryButton = new Button(this);
        retryButton.setId(R.id.recovery_retry);
        retryButton.setText(R.string.recovery_retry);
        retryButton.setMinHeight(dp(48));
        retryButton.setOnClickListener(view -> retryWorkspace());
        recovery.addView(retryButton);

        Button home = new Button(this);
        home.setId(R.id.recovery_home);
        home.setText(R.string.recovery_home);
        home.setMinHeight(dp(48));
        home.setOnClickListener(view -> openWorkspace());
        recovery.addView(home);
        recovery.setVisibility(View.GONE);
        root.addView(recovery, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Hiding the panel also forgets retryUrl, so a later Retry cannot reuse a stale URL.
     */
    private void hideRecovery() {
        if (recovery != null) recovery.setVisibility(View.GONE);
        retryUrl = null;
    }

    /**
     * Only a GET is offered for retry, since reloading another method could resubmit data. An
     * in-scope GET enables Retry. A POST or a null URL disables it and leaves only Home.
     */
    private void showRecovery(String failingUrl, String method) {
        retryUrl = "GET".equals(method) && permitted(failingUrl) ? failingUrl : null;
        retryButton.setEnabled(retryUrl != null);
        recovery.setVisibility(View.VISIBLE);
    }

    /**
     * The URL is checked against the scope again at click time. A missing WebView, for example
     * after a renderer crash, is rebuilt at the URL; otherwise the existing view loads it.
     */
    private void retryWorkspace() {
        if (clearingSession) return;
        String url = retryUrl;
        if (url == null || !permitted(url)) return;
        loadFailed = false;
        hideRecovery();
        if (web == null) createWorkspace(url);
        else web.loadUrl(url);
    }

    /**
     * Uses the same create-or-load choice as retryWorkspace, aimed at the origin's entry point.
     */
    private void openWorkspace() {
        if (clearingSession || origin == null) return;
        String url = PublicPagePolicy.entryPoint(origin);
        loadFailed = false;
        hideRecovery();
        if (web == null) createWorkspace(url);
        else web.loadUrl(url);
    }

    /**
     * Menu ids 1 to 4 map to server settings, help, clearing the login and cancelling downloads.
     * The menu passes true to downloads.cancel, while the teardown paths pass false.
     */
    private void showSettingsMenu(View anchor) {
    	if (clearingSession) return;
    	PopupMenu menu = new PopupMenu(this, anchor);
    	menu.getMenu().add(0, 1, 0, "服务器地址");
    	menu.getMenu().add(0, 2, 1, "连接帮助");
    	menu.getMenu().add(0, 3, 2, "清除此机登录");
    	menu.getMenu().add(0, 4, 3, "取消下载");
    	menu.setOnMenuItemClickListener(item -> {
    		if (item.getItemId() == 1) showServerSettings();
    		else if (item.getItemId() == 2) showConnectionHelp();
    		else if (item.getItemId() == 3) askReset();
    		else if (item.getItemId() == 4) downloads.cancel(true);
    		return true;
    	});
    	menu.show();
    }

    private String connectionHelp() {
    	return "远程服务器请使用 HTTPS 地址，例如 https://server.example/valtelin-propertymanagement/；可包含公司提供的应用路径，不能包含账号、密码、查询参数或片段。"
    			+ "\n\n此安装包仅使用 HTTPS。请向管理公司取得服务器地址。临时测试服务器离线时，请联系测试组织者恢复服务。";
    }

    private void showConnectionHelp() {
    	new AlertDialog.Builder(this)
    			.setTitle("连接 Valtelin")
    			.setMessage(connectionHelp())
    			.setPositiveButton("知道了", null)
    			.show();
    }

    /**
     * Truncates the input at 2048 characters. The field is prefilled with the current origin, or
     * else the stored string or the default.
     */
    private void showServerSettings() {
    	if (clearingSession) return;
    	LinearLayout form = new LinearLayout(this);
    	form.setOrientation(LinearLayout.VERTICAL);
    	form.setPadding(dp(22), dp(8), dp(22), dp(8));
    	TextView help = new TextView(this);
    	help.setText("支持 HTTPS 服务器及明确的应用路径。");
    	form.addView(help);
    	EditText input = new EditText(this);
    	input.setSingleLine(true);
    	input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
    			| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    	input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(OriginPolicy.MAX_ORIGIN_LENGTH) });
    	input.setHint("https://server.example/valtelin-propertymanagement/");
    	input.setContentDescription("Valtelin 服务器地址");
    	input.setText(origin != null ? origin.toString() : getSharedPreferences(PREFS, MODE_PRIVATE)
    			.getString(ORIGIN_KEY, "https://server.example/valtelin-propertymanagement/"));
    	form.addView(input, new LinearLayout.LayoutParams(
    			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    	final AlertDialog dialog = new AlertDialog.Builder(this)
    			.setTitle("服务器地址").setView(form).setNegativeButton("取消", null)
    			.setNeutralButton("连接帮助", (current, which) -> showConnectionHelp())
    			.setPositiveButton("下一步", null).create();
    	// The positive button's listener is installed once the dialog is shown, which replaces the
    	// builder's auto-dismiss, so invalid input keeps the dialog open with an error.
    	dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
			URI candidate = OriginPolicy.configured(input.getText().toString().trim(), false);
    		if (candidate == null) {
    			input.setError("请输入 HTTPS 应用地址；路径仅含字母、数字、横线或下划线，不含账号、密码或查询参数。");
    			input.requestFocus();
    			return;
    		}
    		// An unchanged origin just closes the dialog. Any other valid origin must be
    		// confirmed, and confirming clears the session with changeServer true.
    		if (candidate.equals(origin)) { dialog.dismiss(); return; }
    		dialog.dismiss();
    		new AlertDialog.Builder(this)
    				.setTitle("切换服务器并清除此机登录？")
    				.setMessage("新地址：\n" + candidate + "\n\n"
    						+ "这会清除此机的网站登录、存储与缓存。未提交内容会丢失。"
    						+ "服务器上的记录不会删除；如需撤销服务器会话，请先在原网站退出登录。")
    				.setNegativeButton("取消", null)
    				.setPositiveButton("确认清除并切换", (ignoredConfirm, ignoredWhich)
    						-> clearSession(candidate, true))
    				.show();
    	}));
    	dialog.show();
    }

    /**
     * With no origin, refresh opens settings. After a failure it retries when retryUrl is set and
     * otherwise goes home. With no WebView it builds one; otherwise it reloads.
     */
    private void reloadWorkspace() {
    	if (clearingSession) return;
    	if (origin == null) {
    		showServerSettings();
    		return;
    	}
    	if (loadFailed) {
    		if (retryUrl != null) retryWorkspace();
    		else openWorkspace();
    		return;
    	}
    	if (web == null) createWorkspace();
    	else web.reload();
    }

    private void createWorkspace() {
        createWorkspace(PublicPagePolicy.entryPoint(origin));
    }

    /**
     * Does nothing while clearing, without an origin, or when a WebView already exists, so
     * duplicate calls have no effect. An entry that fails permitted is replaced by the origin's
     * entry point.
     */
    private void createWorkspace(String entry) {
        if (clearingSession || origin == null || web != null) return;
        if (!permitted(entry)) entry = PublicPagePolicy.entryPoint(origin);
        try {
        WebView view = new WebView(this);
        // web is assigned before setup so the callbacks can tell the current view apart with view
        // == web. If anything below throws, the catch disposes it.
        web = view;
        WebSettings settings = view.getSettings();
        // JavaScript and DOM storage are on for the web app. File access and mixed content are
        // off, the HTTP cache is bypassed, third-party cookies are refused and content debugging
        // is disabled.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, false);
        WebView.setWebContentsDebuggingEnabled(false);
		// The service worker controller applies to the whole process, and worker fetches do not
		// pass through the WebViewClient. Its client therefore applies the same checks and is
		// replaced on each creation.
		android.webkit.ServiceWorkerController serviceWorkers = android.webkit.ServiceWorkerController.getInstance();
		serviceWorkers.getServiceWorkerWebSettings().setAllowFileAccess(false);
		serviceWorkers.getServiceWorkerWebSettings().setAllowContentAccess(false);
		serviceWorkers.setServiceWorkerClient(new ServiceWorkerClient() {
			@Override
			public WebResourceResponse shouldInterceptRequest(android.webkit.WebResourceRequest request) {
				// The downloads and attachments helpers see every request URL before the block
				// decision, including requests that are then blocked.
				downloads.observe(request.getUrl().toString());
				attachments.observe(request.getUrl().toString());
				// Returning null lets WebView load the request normally.
				if (clearingSession || !permittedRequest(request)) return blockedResponse();
				return null;
			}
		});
		view.setWebViewClient(new WebViewClient() {
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					android.webkit.WebResourceRequest request) {
				downloads.observe(request.getUrl().toString());
				attachments.observe(request.getUrl().toString());
				if (clearingSession || !permittedRequest(request)) return blockedResponse();
				return null;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
					android.webkit.WebResourceRequest request) {
				String target = request.getUrl().toString();
				boolean block = clearingSession || !permitted(target);
				if (!block && request.isForMainFrame() && PrivateDownloadPolicy.report(target, origin)
						&& PrivateDownloadPolicy.allowed(target, origin)) {
					downloads.start(target, "", "text/html", -1L);
					return true;
				}
				// The message appears only for the current view, so a disposed view cannot
				// overwrite the status.
				if (block && view == web) showStatus("已阻止离开当前 Valtelin 应用范围的链接。");
				return block;
			}

        	@Override
        	public void onPageStarted(WebView view, String url, Bitmap icon) {
        		// Events from disposed views and events during clearing are ignored.
        		if (view != web || clearingSession) return;
				// A new page drops pending attachment state. microphone.navigation reports whether
				// this view must be rebuilt before it continues.
				attachments.clear();
        		boolean restart = microphone.navigation(view);
        		// A page outside the scope is stopped and marked failed. If a rebuild was pending,
        		// the view is disposed but not recreated at the blocked URL.
        		if (!permitted(url)) {
        			view.stopLoading();
        			loadFailed = true;
					if (restart) disposeWebView();
        			showStatus("已阻止离开当前 Valtelin 应用范围的链接。");
					return;
				}
				// The fresh WebView loads the same URL, and its own onPageStarted repeats these
				// checks.
				if (restart) {
					disposeWebView();
					createWorkspace(url);
					return;
				}
				loadFailed = false;
				showLoadingStatus();
        		syncBackNavigation();
        	}

        	@Override
        	public void onPageFinished(WebView view, String url) {
        		// Back state is synced before the loadFailed check so the button follows history
        		// even after an error. A failed load keeps its message; otherwise an in-scope page
        		// hides the connecting notice.
        		if (view != web || clearingSession) return;
        		syncBackNavigation();
        		if (loadFailed) return;
        		if (permitted(url)) hideLoadingStatus();
        		else showStatus("当前服务器不可用。");
        	}

			@Override
			public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
				if (view != web) return;
				microphone.urlChanged(view);
				attachments.navigationChanged();
				syncBackNavigation();
			}

        	@Override
			public void onReceivedError(WebView view, android.webkit.WebResourceRequest request,
					android.webkit.WebResourceError error) {
				// Only main-frame errors of the current view count, and subresource failures are
				// ignored. The wording depends on whether the origin is a debug origin.
				if (view != web || !request.isForMainFrame() || clearingSession) return;
				loadFailed = true;
        		showStatus(OriginPolicy.isDebugOrigin(origin)
        				? "未连接本机服务。请确认 Mac 的 8770 服务、USB 连接，并执行 adb reverse "
        				+ "tcp:8770 tcp:8770，再刷新。" : "连接失败。请检查网络与服务器地址，再点「刷新」。");
				showRecovery(request.getUrl().toString(), request.getMethod());
			}

        	@Override
        	public void onReceivedHttpError(WebView view,
                    android.webkit.WebResourceRequest request, WebResourceResponse response) {
                // Any HTTP error status on the main frame counts as a failure. For example, a 503
                // shows "HTTP 503", and Retry is offered if the request was an in-scope GET.
                if (view == web && request.isForMainFrame() && !clearingSession) {
                    loadFailed = true;
                    showStatus("服务器返回 HTTP " + response.getStatusCode()
                            + "。请稍后刷新或联系管理公司。");
                    showRecovery(request.getUrl().toString(), request.getMethod());
                }
            }

            @Override
            public void onReceivedSslError(WebView view, android.webkit.SslErrorHandler handler,
                    android.net.http.SslError error) {
                // Certificate errors are always cancelled and never allowed through. The recovery
                // panel gets no URL, so only Home is available.
                handler.cancel();
                if (view == web && !clearingSession) {
                    loadFailed = true;
                    showStatus("无法验证 HTTPS 安全连接。已停止加载，请联系服务器管理员。");
                    showRecovery(null, null);
                }
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                // Resubmitting a form is always declined, and Retry is disabled for it.
                dontResend.sendToTarget();
                if (view == web && !clearingSession) {
                    loadFailed = true;
                    showStatus(getString(R.string.recovery_form));
                    showRecovery(null, null);
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                if (view == web) {
                    disposeWebView();
                    loadFailed = true;
                    showStatus("网页进程已停止。未提交内容可能丢失；请点「刷新」重新连接。");
                    showRecovery(null, null);
                }
                return true;
            }
        });
		view.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onPermissionRequest(android.webkit.PermissionRequest request) {
				// The microphone helper decides whether to grant or deny the page's permission
				// requests.
				microphone.request(view, request);
			}

			@Override
			public void onPermissionRequestCanceled(android.webkit.PermissionRequest request) {
				microphone.canceled(request);
			}

			@Override
			public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
					FileChooserParams params) {
				// While microphone access is granted, the chooser is refused. The callback still
				// gets null because WebView expects every accepted chooser call to be answered,
				// and true means it was.
				if (microphone.hasGrantedAccess()) {
					callback.onReceiveValue(null);
					showStatus(getString(R.string.attachment_after_voice));
					return true;
				}
				return attachments.open(view, callback, params);
			}
		});
		// Downloads start only from the current view, and never while clearing.
		view.setDownloadListener((url, userAgent, disposition, mimeType, contentLength) -> {
			if (!clearingSession && view == web) {
				downloads.start(url, disposition, mimeType, contentLength);
			}
		});
        // A height of 0 with weight 1 makes the WebView fill the space below the toolbar, status
        // and recovery panel.
        root.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        view.loadUrl(entry);
        } catch (RuntimeException unavailable) {
        	disposeWebView();
        	loadFailed = true;
        	showStatus("系统 WebView 暂不可用。请检查 Android System WebView / Chrome 是否已启用和更新，"
        			+ "再重新打开 App。");
        }
    }

    /**
     * Keeps the current origin by passing it with changeServer false.
     */
    private void askReset() {
    	if (clearingSession) return;
    	new AlertDialog.Builder(this)
    			.setTitle("清除此机登录？")
    			.setMessage("未提交内容会丢失。这会清除此机的网站登录、存储与缓存，保留服务器地址；服务器记录不会删除。"
    					+ "若需撤销服务器会话，请先在网站内退出登录。")
    			.setNegativeButton("取消", null)
    			.setPositiveButton("清除", (dialog, which) -> clearSession(origin, false))
    			.show();
    }

    /**
     * Microphone state is cancelled first, and a granted session disposes the view before the flag
     * is set. After that, every request gets the blocked response. Cookies are removed
     * asynchronously; then the callback flushes, deletes web storage, clears the cache and
     * history, disposes the view, saves a new origin if needed, and recreates.
     */
    private void clearSession(URI nextOrigin, boolean changeServer) {
    	if (clearingSession) return;
    	resumeAfterMicrophone = false;
    	resumeAfterMicrophoneUrl = null;
		microphone.cancelPending(false);
		if (microphone.hasGrantedAccess()) disposeWebView();
    	clearingSession = true;
    	downloads.cancel(false);
    	syncBackNavigation();
		attachments.clear();
    	hideRecovery();
    	if (web != null) {
    		web.setVisibility(View.INVISIBLE);
    		web.stopLoading();
    	}
    	showStatus("正在清除此机登录…");
    	try {
    		CookieManager.getInstance().removeAllCookies(removed -> {
    			// If the activity is going away, the callback does nothing further.
    			if (isFinishing() || isDestroyed()) return;
    			try {
    				CookieManager.getInstance().flush();
    				WebStorage.getInstance().deleteAllData();
    				if (web != null) {
						web.clearCache(true);
						web.clearHistory();
					}
					disposeWebView();
    				// commit writes synchronously and reports failure. On failure the login is
    				// already gone, so the activity stays without a WebView and asks for the
    				// address again.
    				if (changeServer && !getSharedPreferences(PREFS, MODE_PRIVATE).edit()
    						.putString(ORIGIN_KEY, nextOrigin.toString()).commit()) {
						clearingSession = false;
						showStatus("服务器地址未能保存，请重新设置。此机登录已清除。");
    					return;
    				}
    				clearingSession = false;
    				// Rebuilding the activity makes onCreate read the stored origin again,
    				// starting from a fresh WebView.
    				recreate();
    			} catch (RuntimeException ignored) {
    				clearingSession = false;
					disposeWebView();
    				showStatus("未能完成清理，尚未切换服务器。请重开 App 后重试。");
    			}
    		});
    	} catch (RuntimeException ignored) {
    		clearingSession = false;
			disposeWebView();
    		showStatus("系统 WebView 无法完成会话清理，尚未切换服务器。请启用 WebView 后重试。");
    	}
    }

	/**
	 * The helpers are reset first. web is set to null before destroy so callbacks from the dying
	 * view fail the view == web check. Repeat calls only reset the helpers again.
	 */
	private void disposeWebView() {
		if (microphone != null) microphone.workspaceDisposed();
		if (attachments != null) attachments.clear();
		if (downloads != null) downloads.cancel(false);
		WebView current = web;
		web = null;
		syncBackNavigation();
		if (current == null) return;
		if (current.getParent() instanceof ViewGroup) {
			((ViewGroup) current.getParent()).removeView(current);
		}
		try {
			current.stopLoading();
			current.destroy();
		} catch (RuntimeException ignored) {
			// Failures while tearing down the WebView are ignored.
		}
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		// The save picker's request code goes to downloads, and every other result goes to attachments.
		if (request == PrivateDownloads.SAVE_DOCUMENT) downloads.result(result, data);
		else if (attachments != null) attachments.result(request, result, data);
	}

	@Override
	public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(request, permissions, results);
		if (microphone != null) microphone.permissionResult(request, results);
	}

    @Override
    protected void onResume() {
        super.onResume();
		if (updates != null) updates.resumed();
		if (microphone != null) microphone.resumed();
		// Completes the rebuild asked for by the microphone helper. createWorkspace returns early
		// if a WebView already exists.
		if (resumeAfterMicrophone && !clearingSession) {
			resumeAfterMicrophone = false;
			String url = resumeAfterMicrophoneUrl;
			resumeAfterMicrophoneUrl = null;
			createWorkspace(url);
		}
        // Runs after a possible rebuild, so a new view is also resumed.
        if (web != null) web.onResume();
    }

    @Override
    protected void onPause() {
		if (updates != null) updates.paused();
		if (microphone != null) microphone.paused();
        if (web != null) web.onPause();
        super.onPause();
    }

	@Override
	protected void onStop() {
		if (microphone != null) microphone.stopped();
		if (attachments != null) attachments.backgrounded();
		super.onStop();
	}

    /**
     * Back is unavailable while clearing or without history. The button is dimmed to alpha 0.35.
     * On API 33+ the callback is registered only while going back is possible, so system back
     * otherwise behaves by default.
     */
    private void syncBackNavigation() {
    	boolean canGoBack = !clearingSession && web != null && web.canGoBack();
    	if (backButton != null) {
    		backButton.setEnabled(canGoBack);
    		backButton.setAlpha(canGoBack ? 1.0f : 0.35f);
    	}
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backNavigation != null) {
    		backNavigation.setEnabled(canGoBack);
    	}
    }

    @Override
    public void onBackPressed() {
    	if (clearingSession) return;
		if (web != null && web.canGoBack()) web.goBack();
		else super.onBackPressed();
    }

	@Override
	protected void onDestroy() {
		// The helpers are destroyed before disposeWebView, which still calls them guarded by the
		// null checks.
		if (updates != null) updates.destroy();
		if (microphone != null) microphone.destroy();
		if (downloads != null) downloads.destroy();
		if (attachments != null) attachments.destroy();
		disposeWebView();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Pauses updates before reading consumed, so the saved flag reflects the paused state.
		if (updates != null) {
			updates.paused();
			outState.putBoolean(StartupUpdates.SAVED_PROMPT, updates.consumed());
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Wraps the API 33 back callback. registered records whether it is registered, so setEnabled
	 * never registers or unregisters it twice. With no history, it unregisters itself and finishes
	 * the activity.
	 */
	private static final class BackNavigation33 {
		private final Activity activity;
		private final OnBackInvokedCallback callback;
		private boolean registered;

		BackNavigation33(MainActivity activity) {
			this.activity = activity;
			callback = () -> {
				if (!activity.clearingSession && activity.web != null && activity.web.canGoBack()) {
					activity.web.goBack();
				} else {
					setEnabled(false);
					activity.finish();
				}
				activity.syncBackNavigation();
			};
		}

		void setEnabled(boolean enabled) {
			if (enabled == registered) return;
			if (enabled) activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
					OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
			else activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(callback);
			registered = enabled;
		}
	}
}
