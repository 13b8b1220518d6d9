/*
 * Wraps one web origin in a native Android screen. A launch view shows first, then either a
 * one-time consent page or the business layout: toolbar, progress bar, error line, WebView and
 * bottom tabs. Every navigation, popup, file pick, dialog and download is checked against
 * AppPolicy, so an untrusted address is blocked, handed to an external app, or answered with a
 * message in the error line. Page and host talk through evaluated JavaScript events for navigate,
 * back and resume, and through a message port for theme changes. lastPage, appearance and the
 * privacy flag carry state across recreation and restarts, while exports run on one background
 * thread and are handed back to the UI thread for sharing.
 */
package online.sollanix.gmpc.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Native Android shell for gammaPC. */
public final class MainActivity extends Activity {
    /**
     * Parallel to LABELS and to the icon array built in showBusiness, so index i of each describes
     * tab i; its length also sizes tabButtons.
     */
    private static final String[] PATHS = {"/follows", "/workspace", "/subjects", "/account"};
    private static final String[] LABELS = {"关注", "工作台", "主体", "我的"};
    /**
     * Export ceiling of 50 × 1024 × 1024 = 52,428,800 bytes, checked against both the declared
     * content length and the bytes actually streamed.
     */
    private static final long MAX_EXPORT = 50L * 1024 * 1024;
    /**
     * Request code that lets onActivityResult match the document picker started by
     * onShowFileChooser.
     */
    private static final int CHOOSE_FILE = 41;

    private AppPolicy policy;
    private WebView web;
    /**
     * Pending WebView chooser callback, which must receive exactly one value (possibly null); it
     * is completed before being replaced, when the picker is missing, on result and on destroy.
     */
    private ValueCallback<Uri[]> fileChoice;
    private final TextView[] tabButtons = new TextView[PATHS.length];
    private Button backButton;
    private ImageButton homeButton;
    private Button menuButton;
    private ProgressBar progress;
    private TextView title;
    private TextView error;
    private TextView devLabel;
    /**
     * Last trusted page that mapped to a route; it is loaded at startup and on reload, and is
     * saved across recreation.
     */
    private String lastPage;
    private TextView privacyCover;
    /**
     * Set when the renderer died and web was discarded, so confirmReload recreates the activity
     * instead of reloading a missing view.
     */
    private boolean rendererGone;
    /**
     * Shared by navigate and back: while a JavaScript round-trip is pending, further taps and back
     * gestures are ignored until the page answers.
     */
    private boolean awaitingPage;
    private LinearLayout root;
    private LinearLayout toolbar;
    private LinearLayout tabs;
    /**
     * One of "light", "dark" or "system"; persisted in preferences and read by isDark.
     */
    private String appearance = "system";
    /**
     * Host end of the current theme channel, closed when a new page starts so an earlier document
     * cannot keep changing the theme.
     */
    private WebMessagePort themePort;
    /**
     * Palette fields are recomputed by setPalette, and views read them when created, so setPalette
     * has to run before any layout is built.
     */
    private int paper;
    private int ink;
    private int blue;
    private int muted;
    /**
     * Allows one export at a time: download claims it with compareAndSet and the worker's finally
     * block releases it.
     */
    private final AtomicBoolean downloading = new AtomicBoolean();
    private final ExecutorService downloads = Executors.newSingleThreadExecutor();

    /**
     * Picks appearance and palette, builds the policy from an optional preview_url extra, restores
     * a trusted saved page, and shows the launch layout, which is replaced by consent or business
     * content after its first frame.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Content is drawn edge to edge; installRoot later pads the layout by the system bar,
        // cutout and keyboard insets.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Below API 35 the bar colours are set transparent explicitly; from 35 the platform draws
        // edge to edge on its own.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }
        appearance = getPreferences(MODE_PRIVATE).getString("appearance", "system");
        // Runs before any view exists so the bar icon contrast is correct from the first frame.
        setPalette(isDark());
        policy = new AppPolicy(getIntent().getStringExtra("preview_url"), false);
        lastPage = policy.origin + "/";
        // A saved page is used only if the policy still trusts it; otherwise startup stays at the
        // origin root.
        if (state != null && policy.trusted(state.getString("lastPage", "")))
            lastPage = state.getString("lastPage");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Keeps app content out of the recents thumbnail, alongside the cover shown in
            // onPause.
            setRecentsScreenshotEnabled(false);
            // On API 33 and up back gestures reach back() here; older versions reach it through
            // onBackPressed.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        }

        // 先显示开屏，在一帧绘制后再替换为隐私确认或业务界面。
        setContentView(R.layout.launch_screen);
        View launch = findViewById(R.id.launch_screen);
        launch.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself so the swap happens once, and posting delays the
                // swap until the launch frame has been drawn.
                launch.getViewTreeObserver().removeOnPreDrawListener(this);
                launch.post(() -> {
                    // The activity may be closing by the time the posted step runs, and then no
                    // layout is installed.
                    if (isFinishing() || isDestroyed()) return;
                    // The stored privacy-v1 flag decides whether consent has to be shown again.
                    boolean accepted =
                        getPreferences(MODE_PRIVATE).getBoolean("privacy-v1", false);
                    if (accepted) showBusiness(); else showConsent();
                });
                return true;
            }
        });
    }

    /**
     * Picks the dark or light colour set and the matching bar icon contrast. Once the business
     * layout exists, it also repaints each long-lived view.
     */
    private void setPalette(boolean dark) {
        paper = Color.parseColor(dark ? "#1C1C1E" : "#FFFFFF");
        ink = Color.parseColor(dark ? "#E8EAED" : "#202124");
        muted = Color.parseColor(dark ? "#B0B4BB" : "#5F6368");
        blue = Color.parseColor(dark ? "#A8C7FA" : "#1A73E8");
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
            getWindow(), getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(!dark);
        controller.setAppearanceLightNavigationBars(!dark);
        // Until the business layout exists, web and the toolbar views are null, so only the
        // colours and bar appearance change.
        if (root == null || web == null) return;
        root.setBackgroundColor(paper);
        ((View) root.getParent()).setBackgroundColor(paper);
        toolbar.setBackgroundColor(paper);
        tabs.setBackgroundColor(paper);
        web.setBackgroundColor(paper);
        title.setTextColor(ink);
        backButton.setTextColor(blue);
        menuButton.setTextColor(blue);
        homeButton.setColorFilter(blue);
        error.setTextColor(blue);
        if (devLabel != null) devLabel.setTextColor(muted);
        if (privacyCover != null) {
            privacyCover.setTextColor(ink);
            privacyCover.setBackgroundColor(paper);
        }
        // Tab colours are set by updateRoute rather than here, so it is called with the current
        // URL to recolour them.
        updateRoute(web.getUrl());
    }

    /**
     * && binds tighter than ||, so this is dark OR (not light AND system night mode). For example,
     * "system" at night gives true, while "light" at night gives false.
     */
    private boolean isDark() {
        return "dark".equals(appearance)
            || !"light".equals(appearance)
            && (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
            == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * After each load, opens a fresh channel to a trusted page. Port 0 stays native, and port 1 is
     * posted to the page as "gmpc-theme", limited to the policy origin.
     */
    private void connectTheme(WebView page, String url) {
        // Only the current WebView on a trusted URL gets a port; transient or discarded views are
        // skipped.
        if (page != web || !policy.trusted(url)) return;
        if (themePort != null) themePort.close();
        WebMessagePort[] ports = page.createWebMessageChannel();
        themePort = ports[0];
        themePort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override
            public void onMessage(WebMessagePort port, WebMessage message) {
                // A message is dropped if the view was replaced, the port superseded, or the page
                // has left trusted ground since it connected.
                if (page != web || port != themePort || !policy.trusted(page.getUrl())) return;
                try {
                    String data = message.getData();
                    // Data over 128 characters is dropped before parsing. Only {"type":"theme"}
                    // with value light, dark or system is applied, and any other input, including
                    // malformed JSON, is ignored silently.
                    if (data == null || data.length() > 128) return;
                    JSONObject payload = new JSONObject(data);
                    String value = payload.optString("value");
                    if (!"theme".equals(payload.optString("type"))
                        || !("light".equals(value) || "dark".equals(value)
                            || "system".equals(value))) return;
                    appearance = value;
                    // Stored so the next onCreate starts with the same appearance.
                    getPreferences(MODE_PRIVATE).edit().putString("appearance", value).apply();
                    setPalette(isDark());
                } catch (JSONException ignored) {
                }
            }
        });
        page.postWebMessage(
            new WebMessage("gmpc-theme", new WebMessagePort[]{ports[1]}),
            Uri.parse(policy.origin.toString()));
    }

    /**
     * Without a WebView (consent screen, or after renderer loss) the activity is recreated.
     * Otherwise the existing views are rescaled and repainted in place, so page state survives.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (web == null) { recreate(); return; }
        applyTextScale();
        setPalette(isDark());
    }

    /**
     * Passes the system font scale to both the WebView text zoom and the CSS variable
     * --android-font-scale. For example, fontScale 1.3 gives textZoom 130 and the property "1.3".
     */
    private void applyTextScale() {
        float scale = getResources().getConfiguration().fontScale;
        // 把系统字体缩放作为宿主基线传入网页。
        web.getSettings().setTextZoom(Math.round(scale * 100));
        web.evaluateJavascript(
            "document.documentElement.style.setProperty('--android-font-scale',"
                + JSONObject.quote(Float.toString(scale)) + ")", null);
        // Setting sp sizes again resolves them against the new font scale; toolbar items use DIP
        // sizes and stay fixed.
        for (TextView b : tabButtons) if (b != null) b.setTextSize(11);
        if (devLabel != null) devLabel.setTextSize(12);
        error.setTextSize(14);
        if (privacyCover != null) privacyCover.setTextSize(22);
    }

    /**
     * Rounds dp to pixels by display density; for example, 48 at density 2.75 gives 132.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(paper);
        return layout;
    }

    /**
     * Shared text factory using the current ink colour, with dp(5) of extra line spacing.
     */
    private TextView text(String value, int sizeSp) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(sizeSp);
        text.setTextColor(ink);
        text.setLineSpacing(dp(5), 1f);
        return text;
    }

    private Button button(String value, Runnable action) {
        Button button = new Button(this);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextColor(blue);
        button.setMinHeight(dp(48));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Wraps the layout in a frame with a full-screen privacy cover above it, hidden until onPause,
     * and makes that frame the content view.
     */
    private void installRoot(LinearLayout layout) {
        root = layout;
        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(paper);
        frame.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        TextView cover = text("伽马集采\n业务内容已隐藏", 22);
        cover.setGravity(Gravity.CENTER);
        cover.setBackgroundColor(paper);
        cover.setVisibility(View.GONE);
        privacyCover = cover;
        frame.addView(cover, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(frame);
        // Padding by bars, cutout and keyboard keeps content above the keyboard, and consuming the
        // insets stops child views from applying them a second time.
        ViewCompat.setOnApplyWindowInsetsListener(frame, (view, values) -> {
            Insets bars = values.getInsets(
                WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()
                    | WindowInsetsCompat.Type.ime());
            layout.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // Tabs hide while the keyboard is visible, and back() reads this GONE state as an open
            // keyboard.
            if (tabs != null) tabs.setVisibility(
                values.isVisible(WindowInsetsCompat.Type.ime()) ? View.GONE : View.VISIBLE);
            return WindowInsetsCompat.CONSUMED;
        });
        // Requested now so the padding applies at once rather than at the next inset change.
        ViewCompat.requestApplyInsets(frame);
    }

    /**
     * Builds the one-time consent page. Accepting stores privacy-v1 and switches to the business
     * layout; declining finishes the activity.
     */
    private void showConsent() {
        LinearLayout layout = column();
        layout.setPadding(dp(28), dp(30), dp(28), dp(24));
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.app_icon);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(84), dp(84));
        iconParams.bottomMargin = dp(24);
        layout.addView(icon, iconParams);
        layout.addView(text("欢迎使用伽马集采", 26));
        layout.addView(text(
            "查招标、读公告、备材料。\n\n使用前，请了解我们如何处理你的信息。登录和业务服务会处理账号、主动上传的材料及相关操作记录；AI 功能会将你选择的业务内容提交给对应服务商。\n\n文件由你通过系统选择器主动选择，不申请通讯录、位置或广告跟踪权限。仅在你主动上传、导出或打开外部链接时调用相应系统功能。\n\n会员购买使用支付宝，付款与权益以服务端确认结果为准。",
            16));
        // This exact address is the one exception openExternal allows outside AppPolicy's checks.
        layout.addView(button("阅读完整隐私与使用说明", () ->
            openExternal("https://gmpc.example/terms")));
        layout.addView(button("同意并继续", () -> {
            getPreferences(MODE_PRIVATE).edit().putBoolean("privacy-v1", true).apply();
            showBusiness();
        }));
        layout.addView(button("暂不同意，退出", this::finish));
        // Scrolling lets the long notice fit on small screens or at large font scales.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        LinearLayout screen = column();
        screen.addView(scroll);
        installRoot(screen);
    }

    /**
     * Builds, in this order, the toolbar, an optional environment label, progress bar, error line,
     * WebView and tabs. It then installs them, removes stale exports and loads lastPage.
     */
    private void showBusiness() {
        LinearLayout screen = column();
        toolbar = new LinearLayout(this);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(dp(8), 0, dp(8), 0);
        // The borderless ripple is resolved once and reused for the back, home and menu buttons.
        TypedValue pressableItem = new TypedValue();
        getTheme().resolveAttribute(
            android.R.attr.selectableItemBackgroundBorderless, pressableItem, true);
        backButton = button("‹", this::back);
        backButton.setBackgroundResource(pressableItem.resourceId);
        // A DIP size keeps the toolbar glyphs from growing with the system font.
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
        backButton.setContentDescription("返回");
        toolbar.addView(backButton, new LinearLayout.LayoutParams(dp(52), dp(52)));
        homeButton = new ImageButton(this);
        homeButton.setImageResource(R.drawable.ic_home);
        homeButton.setColorFilter(blue);
        homeButton.setBackgroundResource(pressableItem.resourceId);
        homeButton.setContentDescription("搜索首页");
        // Home goes through navigate, so the page can handle it in place.
        homeButton.setOnClickListener(view -> navigate("/"));
        toolbar.addView(homeButton, new LinearLayout.LayoutParams(dp(48), dp(52)));
        title = text("gammaPC", 20);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setMinHeight(dp(52));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        SpannableString logo = new SpannableString("gammaPC");
        // The five colours span characters 0 to 4 of the seven-character logo; the last two keep
        // the title's ink colour.
        int[] colors = {0xff4285f4, 0xffea4335, 0xfffbbc05, 0xff4285f4, 0xff34a853};
        for (int i = 0; i < colors.length; i++) {
            logo.setSpan(
                new ForegroundColorSpan(colors[i]), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        title.setText(logo);
        toolbar.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // 右侧预留与左侧按钮等宽的空间，使标题保持居中。
        View rightBalance = new Space(this);
        // The right side gets 44 dp of spacer plus the 56 dp menu = 100 dp, matching the back 52
        // dp plus home 48 dp on the left, so the title stays centred.
        toolbar.addView(rightBalance, new LinearLayout.LayoutParams(dp(44), 1));
        menuButton = button("•••", () -> showMenu(toolbar));
        menuButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        menuButton.setBackgroundResource(pressableItem.resourceId);
        menuButton.setContentDescription("更多功能");
        toolbar.addView(menuButton, new LinearLayout.LayoutParams(dp(56), dp(52)));
        screen.addView(toolbar);

        // When the policy origin differs from the production origin, a label marks the screen as a
        // development environment.
        if (!policy.origin.toString().equals(AppPolicy.PRODUCTION)) {
            devLabel = text("本地开发环境 · 模拟数据", 12);
            devLabel.setGravity(Gravity.CENTER);
            screen.addView(devLabel);
        }
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        screen.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(2)));

        error = text("", 14);
        error.setPadding(dp(16), dp(10), dp(16), dp(10));
        error.setTextColor(blue);
        error.setVisibility(View.GONE);
        error.setOnClickListener(view -> confirmReload());
        screen.addView(error);

        web = new WebView(this);
        web.setBackgroundColor(paper);
        WebSettings settings = web.getSettings();
        // JavaScript and DOM storage serve the web app. File and content access and mixed content
        // are off, and new windows open only through onCreateWindow.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setTextZoom(Math.round(getResources().getConfiguration().fontScale * 100));
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // An appended marker identifies this shell in the user agent.
        settings.setUserAgentString(settings.getUserAgentString() + " GammaPC-Android/1");
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are refused for this view; first-party cookies are also used by
        // download.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        WebView.setWebContentsDebuggingEnabled(false);
        web.setWebViewClient(new WebViewClient() {
            // Decision order: subframes load only if trusted. Main-frame GETs that the policy
            // marks as downloads go to the native exporter, and trusted pages load in place.
            // Anything else opens externally only after a user gesture or for a checkout link;
            // otherwise it shows an error.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String raw = request.getUrl().toString();
                if (!request.isForMainFrame()) {
                    // Returning true cancels the subframe navigation.
                    return !policy.trusted(raw);
                }
                if ("GET".equals(request.getMethod()) && policy.download(raw)) {
                    download(raw, null, null);
                    return true;
                }
                if (policy.trusted(raw)) return false;
                if (request.hasGesture() || AppPolicy.checkout(raw)) {
                    openExternal(raw);
                } else {
                    showError("此链接未打开，请从原页面主动点击链接。");
                }
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(
                WebView view, WebResourceRequest request) {
                // A second check: any untrusted main-frame request that still reaches loading gets
                // an empty 403 instead of content, while null lets everything else load normally.
                if (request.isForMainFrame()
                    && !policy.trusted(request.getUrl().toString())) {
                    // 不受信任的主框架请求直接以空的 403 响应拦下。
                    return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
                        Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
                }
                return null;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Closing here, before the new document exists, keeps the old port from acting on
                // the next page.
                if (themePort != null) { themePort.close(); themePort = null; }
            }

            // On finish, the progress bar hides, tab state and lastPage update, the font scale is
            // pushed and a new theme channel is connected.
            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.INVISIBLE);
                updateRoute(url);
                applyTextScale();
                connectTheme(view, url);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                updateRoute(url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError err) {
                // Only main-frame failures are reported; subresource errors are not shown.
                if (request.isForMainFrame()) showError("连接未完成。检查网络后点击此处重试，已提交的操作不会自动重复。");
            }

            @Override
            public void onReceivedHttpError(
                WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame()) showError("页面暂时不可用，点击此处重新连接。");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError err) {
                // Every SSL error cancels the load; there is no path to proceed past it.
                handler.cancel();
                showError("安全连接验证失败，请稍后再试。");
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // 渲染进程退出时只移除并销毁网页视图，Activity 保持运行。
                screen.removeView(view);
                // After removal web is null, so the other methods skip it, and rendererGone makes
                // reload recreate the activity.
                view.destroy();
                web = null;
                rendererGone = true;
                showError("页面已暂停，点击此处重新连接。未保存内容可能需要重新填写。");
                // Returning true reports the loss as handled, so the app process keeps running.
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int value) {
                // The bar stays visible only below 100 percent.
                progress.setProgress(value);
                progress.setVisibility(value < 100 ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public boolean onShowFileChooser(
                WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Returning false for an untrusted page leaves the chooser request unhandled.
                if (!policy.trusted(view.getUrl())) return false;
                // Any earlier pending callback is completed with null before being replaced.
                if (fileChoice != null) fileChoice.onReceiveValue(null);
                fileChoice = callback;
                // 通过系统文档选择器取得授权引用，不请求存储或通讯录权限。
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                String[] types = params.getAcceptTypes();
                if (types != null && types.length > 0 && !types[0].isEmpty()) {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
                }
                // Multiple selection follows the page's input mode.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                    params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                try {
                    startActivityForResult(intent, CHOOSE_FILE);
                } catch (ActivityNotFoundException error) {
                    // 释放回调，后续选择才可重试。
                    fileChoice.onReceiveValue(null);
                    fileChoice = null;
                    showError("没有可用的文件选择器。");
                }
                // True tells WebView this callback is now owned here and will be completed.
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean gesture, Message message) {
                // Only gesture-initiated popups from trusted pages get a window.
                if (!gesture || !policy.trusted(view.getUrl())) return false;
                // A throwaway WebView is given to the popup only to catch its first navigation.
                // That target loads in the main view if trusted or opens externally, and then the
                // helper is destroyed.
                WebView popup = new WebView(MainActivity.this);
                popup.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView hidden, WebResourceRequest request) {
                        String target = request.getUrl().toString();
                        if (policy.trusted(target)) web.loadUrl(target); else openExternal(target);
                        hidden.destroy();
                        return true;
                    }
                });
                WebView.WebViewTransport transport = (WebView.WebViewTransport) message.obj;
                transport.setWebView(popup);
                message.sendToTarget();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String value, JsResult result) {
                // Confirm dialogs from untrusted pages are cancelled without showing anything.
                if (!policy.trusted(url)) { result.cancel(); return true; }
                // OK, Cancel and dismissal each resolve the result exactly once, so the page's
                // script can continue.
                new AlertDialog.Builder(MainActivity.this).setMessage(value)
                    .setPositiveButton("确定", (dialog, which) -> result.confirm())
                    .setNegativeButton("取消", (dialog, which) -> result.cancel())
                    .setOnCancelListener(dialog -> result.cancel()).show();
                return true;
            }
        });
        // Downloads started by the WebView go through the same exporter, carrying the disposition
        // and type it reports.
        web.setDownloadListener((url, agent, disposition, type, length) ->
            download(url, disposition, type));
        // Weight 1 with zero height makes the WebView take whatever height the other rows leave.
        screen.addView(web, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        tabs = new LinearLayout(this);
        tabs.setPadding(dp(4), dp(6), dp(4), dp(4));
        int[] icons = {R.drawable.ic_follows, R.drawable.ic_workspace,
            R.drawable.ic_subjects, R.drawable.ic_account};
        for (int i = 0; i < PATHS.length; i++) {
            TextView item = text(LABELS[i], 11);
            item.setGravity(Gravity.CENTER);
            item.setMinHeight(dp(56));
            item.setContentDescription(LABELS[i]);
            Drawable icon = getDrawable(icons[i]);
            icon.setBounds(0, 0, dp(23), dp(23));
            item.setCompoundDrawables(null, icon, null, null);
            item.setCompoundDrawablePadding(dp(4));
            // Each tab gets the bounded ripple background so it gives touch feedback.
            TypedValue ripple = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
            item.setBackgroundResource(ripple.resourceId);
            item.setFocusable(true);
            item.setClickable(true);
            // A final copy of i is captured, so each listener keeps its own tab index.
            int index = i;
            item.setOnClickListener(view -> navigate(PATHS[index]));
            tabButtons[i] = item;
            tabs.addView(item, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }
        screen.addView(tabs);
        installRoot(screen);
        // Stale exports are removed each time the business layout is built, before the first page
        // loads.
        purgeExpiredExports();
        web.loadUrl(lastPage);
    }

    /**
     * Ignores untrusted or unrouted URLs, so lastPage only ever holds a trusted, routable page.
     */
    private void updateRoute(String url) {
        if (!policy.trusted(url)) return;
        String path = Uri.parse(url).getPath();
        String route = policy.route(path);
        if (route == null) return;
        lastPage = url;
        // AppPolicy.tab is 1-based here; if it returns 0, active is -1 and no tab is highlighted.
        int active = AppPolicy.tab(path) - 1;
        for (int i = 0; i < tabButtons.length; i++) {
            TextView item = tabButtons[i];
            if (item == null) continue;
            item.setSelected(i == active);
            item.setTextColor(i == active ? blue : muted);
            // Index 1 is the top compound drawable. mutate() keeps this tint from affecting other
            // users of the same drawable resource.
            Drawable icon = item.getCompoundDrawables()[1].mutate();
            icon.setTint(i == active ? blue : muted);
        }
    }

    /**
     * Resolves the path through the policy. It does nothing for an unknown path, a missing
     * WebView, or while another round-trip is pending.
     */
    private void navigate(String path) {
        String target = policy.route(path);
        if (target == null || web == null || awaitingPage) return;
        error.setVisibility(View.GONE);
        // A page that is not trusted, such as an error page, is simply replaced by a full load.
        if (!policy.trusted(web.getUrl())) { web.loadUrl(target); return; }
        // 先交给网页处理导航；网页未处理时再整页加载。
        awaitingPage = true;
        // The script returns false unless the page has set window.gmpcMobileReady. Otherwise it
        // dispatches gmpc:navigate with the JSON-quoted path as detail and returns true.
        web.evaluateJavascript(
            "(()=>{if(!window.gmpcMobileReady)return false;"
                + "window.dispatchEvent(new CustomEvent('gmpc:navigate',{detail:"
                + JSONObject.quote(path) + "}));return true})()", value -> {
                awaitingPage = false;
                // Any result other than the string "true", including null, falls back to a full
                // load of the target.
                if (web != null && !"true".equals(value)) web.loadUrl(target);
            });
    }

    /**
     * Item ids equal positions in names: id 0 shares a notice and id 1 asks to reconnect.
     */
    private void showMenu(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        String[] names = {"分享公告", "重新连接"};
        for (int i = 0; i < names.length; i++) {
            menu.getMenu().add(Menu.NONE, i, i, names[i]);
        }
        menu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 0: shareNotice(); break;
                case 1: confirmReload(); break;
            }
            return true;
        });
        menu.show();
    }

    /**
     * Order: with no page or an untrusted one, the task moves back. An open keyboard is closed
     * first. Otherwise the trusted page is offered the back event.
     */
    private void back() {
        if (web == null || !policy.trusted(web.getUrl())) {
            // moveTaskToBack sends the task to the background without finishing the activity.
            moveTaskToBack(true);
            return;
        }
        // Hidden tabs mean the keyboard is open, so this back press only closes it and clears
        // focus.
        if (tabs != null && tabs.getVisibility() == View.GONE) {
            InputMethodManager input =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(web.getWindowToken(), 0);
            web.clearFocus();
            return;
        }
        if (awaitingPage) return;
        awaitingPage = true;
        // dispatchEvent yields false when a listener calls preventDefault on this cancelable
        // event, and then the native side does nothing. With "true" the WebView goes back in
        // history, or with no history the task moves back.
        web.evaluateJavascript(
            "window.dispatchEvent(new Event('gmpc:back',{cancelable:true}))", value -> {
            awaitingPage = false;
            if ("true".equals(value) && web != null) {
                if (web.canGoBack()) web.goBack(); else moveTaskToBack(true);
            }
        });
    }

    /**
     * Routes pre-API-33 back presses into the same back() logic.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() { back(); }

    private void confirmReload() {
        new AlertDialog.Builder(this)
            .setMessage("重新连接会重新加载页面，尚未保存的编辑可能丢失。")
            .setNegativeButton("取消", null)
            .setPositiveButton("重新连接", (dialog, which) -> {
                // After renderer loss only recreation can rebuild the WebView; otherwise lastPage
                // is reloaded.
                if (rendererGone) { recreate(); return; }
                if (web != null) { error.setVisibility(View.GONE); web.loadUrl(lastPage); }
            }).show();
    }

    /**
     * Posts to the UI thread because the export worker also calls this. It is skipped once the
     * activity is destroyed or before the business layout exists, while error is still null.
     */
    private void showError(String value) {
        runOnUiThread(() -> {
            if (isDestroyed() || error == null) return;
            error.setText(value);
            error.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Launches only links AppPolicy classes as external or contact, plus the fixed terms address.
     */
    private void openExternal(String raw) {
        if (!AppPolicy.external(raw) && !AppPolicy.contact(raw)
            && !raw.equals("https://gmpc.example/terms")) {
            showError("此链接暂不支持打开。");
            return;
        }
        try {
            // For tel: links, ACTION_DIAL opens the dialer with the number filled in but does not
            // place a call. CATEGORY_BROWSABLE limits targets to apps that accept links from a
            // browser.
            startActivity(new Intent(
                raw.startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW,
                Uri.parse(raw)).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException error) {
            Toast.makeText(this, "没有可用的应用打开此链接", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shares the origin plus path only, so query and fragment are dropped. It is allowed on
     * /notice/ detail pages and the /public-notices list.
     */
    private void shareNotice() {
        if (web == null || !policy.trusted(web.getUrl())) return;
        // getPath may return null, which the next check treats as not shareable.
        String path = Uri.parse(web.getUrl()).getPath();
        if (path == null || (!path.startsWith("/notice/") && !path.equals("/public-notices"))) {
            showError("请在公告详情中分享项目链接；文件请使用页面内的导出按钮。");
            return;
        }
        startActivity(Intent.createChooser(
            new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, policy.origin + path), "分享公告"));
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != CHOOSE_FILE || fileChoice == null) return;
        // parseResult gives null on cancel, which is passed on to the page as no selection.
        Uri[] chosen = WebChromeClient.FileChooserParams.parseResult(result, data);
        if (chosen != null) {
            // A single non-content URI rejects the whole selection.
            for (Uri uri : chosen) {
                // 只接受 content URI，拒绝 file: 及其他协议。
                if (!"content".equals(uri.getScheme())) { chosen = null; break; }
            }
        }
        // The callback is released after its one value, so a later chooser can start fresh.
        fileChoice.onReceiveValue(chosen);
        fileChoice = null;
    }

    /**
     * Rejects untrusted URLs and a second concurrent export up front, then streams the file to a
     * private cache directory and offers it through a share chooser.
     */
    private void download(String raw, String disposition, String type) {
        if (!policy.trusted(raw)) { showError("仅支持导出本站文件。"); return; }
        if (!downloading.compareAndSet(false, true)) {
            showError("已有文件正在导出，请稍候。"); return;
        }
        // Cookies are read on the calling thread and sent only to this exact URL.
        String cookies = CookieManager.getInstance().getCookie(raw);
        Toast.makeText(this, "正在导出文件…", Toast.LENGTH_SHORT).show();
        // Everything below runs on the single download thread; UI work returns through
        // runOnUiThread.
        downloads.execute(() -> {
            HttpURLConnection connection = null;
            File output = null;
            try {
                connection = (HttpURLConnection) new URL(raw).openConnection();
                // 不跟随重定向，Cookie 只发往原请求地址。
                connection.setInstanceFollowRedirects(false);
                // 15 s to connect and 30 s per read, on top of the 120 s overall deadline below.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                if (cookies != null) connection.setRequestProperty("Cookie", cookies);
                // Any status other than 200, including an unfollowed redirect, is rejected, as is
                // a declared length over the limit. An unknown length (-1) passes here and is
                // caught by the streaming counter.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || connection.getContentLengthLong() > MAX_EXPORT) throw new IOException("Download rejected");
                String mime = connection.getContentType();
                // A missing type, HTML or JSON is treated as not an export.
                if (mime == null || mime.contains("text/html") || mime.contains("application/json"))
                    throw new IOException("Not an export");
                String header = connection.getHeaderField("Content-Disposition");
                // The response's own Content-Disposition wins over the one the listener passed.
                // The guessed name is then passed through AppPolicy.filename.
                String suggested = URLUtil.guessFileName(raw, header == null ? disposition : header, mime);
                String name = AppPolicy.filename(suggested);
                // Each export gets its own random directory, so files with the same name do not
                // collide and purgeExpiredExports can delete whole jobs.
                File dir = new File(getCacheDir(), "exports/" + UUID.randomUUID());
                if (!dir.mkdirs()) throw new IOException("Cannot create export");
                output = new File(dir, name);
                long total = 0;
                // The deadline is measured with nanoTime, so changes to the wall clock do not move
                // it.
                long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(120);
                try (InputStream input = connection.getInputStream();
                     OutputStream stream = new FileOutputStream(output)) {
                    byte[] buffer = new byte[16 * 1024];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        total += count;
                        // The chunk that pushes total past 52,428,800 aborts before being written.
                        // Interruption from shutdownNow in onDestroy also stops the copy.
                        if (total > MAX_EXPORT || System.nanoTime() > deadline
                            || Thread.currentThread().isInterrupted())
                            throw new IOException("Export limit");
                        stream.write(buffer, 0, count);
                    }
                }
                if (total == 0) throw new IOException("Empty export");
                final File exported = output;
                // Clearing output hands the file to the share step, so the catch block no longer
                // deletes it.
                output = null;
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    Uri uri = FileProvider.getUriForFile(this,
                        getPackageName() + ".files", exported);
                    // Parameters are stripped from the MIME type; for example, "application/pdf;
                    // charset=binary" becomes "application/pdf".
                    Intent send = new Intent(Intent.ACTION_SEND)
                        .setType(mime.split(";")[0])
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // 通过 ClipData 同时携带 URI，以便读取授权随之传递。
                    send.setClipData(ClipData.newRawUri("导出文件", uri));
                    try { startActivity(Intent.createChooser(send, "保存或分享文件")); }
                    catch (ActivityNotFoundException error) { showError("没有可用的应用保存或分享文件。"); }
                });
            } catch (Exception error) {
                // A partial file and its job directory are removed; a failure before the file
                // exists leaves nothing to delete.
                if (output != null) { output.delete(); output.getParentFile().delete(); }
                showError("导出未完成。文件需小于50MiB，请检查网络后重新点击导出。");
            } finally {
                if (connection != null) connection.disconnect();
                // Runs on every path, so the next export is always allowed afterwards.
                downloading.set(false);
            }
        });
    }

    /**
     * Deletes export jobs last modified more than 24 h ago. The files inside each directory go
     * first, because File.delete cannot remove a non-empty directory.
     */
    private void purgeExpiredExports() {
        File[] jobs = new File(getCacheDir(), "exports").listFiles();
        if (jobs == null) return;
        // 24 × 60 × 60 × 1000 = 86,400,000 ms before now.
        long cutoff = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
        for (File job : jobs) {
            if (job.lastModified() >= cutoff) continue;
            File[] files = job.listFiles();
            // Only one level of files is cleared, matching the single file download writes into
            // each job directory.
            if (files != null) for (File file : files) file.delete();
            job.delete();
        }
    }

    /**
     * lastPage is restored in onCreate only if the policy still trusts it.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("lastPage", lastPage);
    }

    /**
     * The cover hides business content while the app is in the background, and the cookie flush
     * writes session cookies to storage.
     */
    @Override protected void onPause() {
        if (privacyCover != null) privacyCover.setVisibility(View.VISIBLE);
        // Pausing the WebView before the activity pauses halts its timers and media.
        if (web != null) { web.onPause(); CookieManager.getInstance().flush(); }
        super.onPause();
    }

    /**
     * Removing the cover here reveals content again only once the activity is back in the
     * foreground.
     */
    @Override protected void onResume() {
        super.onResume();
        if (privacyCover != null) privacyCover.setVisibility(View.GONE);
        if (web != null) {
            // Only a trusted page is told, through gmpc:resume, that the app is back in the
            // foreground.
            web.onResume();
            // 只通知网页已回到前台，由网页自行决定如何处理。
            if (policy.trusted(web.getUrl()))
                web.evaluateJavascript("window.dispatchEvent(new Event('gmpc:resume'))", null);
        }
    }

    /**
     * Completes any pending chooser with null, closes the theme port, interrupts the export
     * worker, and destroys the WebView before the activity goes.
     */
    @Override protected void onDestroy() {
        if (fileChoice != null) fileChoice.onReceiveValue(null);
        if (themePort != null) { themePort.close(); themePort = null; }
        downloads.shutdownNow();
        if (web != null) {
            web.stopLoading();
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}
